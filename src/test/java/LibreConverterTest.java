/*
 * Integration tests for LibreConverter that run against a real headless soffice process.
 * startOffice picks a free port, launches soffice with a fresh profile inside the class's
 * temporary folder, and retries init until it connects or the deadline passes. Every test shares
 * the static port and running office. The convert helper writes each output into the same folder,
 * and stopOffice ends the wrapper process together with the processes it started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.frame.Desktop;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both jobs against a real headless office that the class starts on a free localhost port
 * with a fresh profile, and stops with its child processes afterwards.
 */
public class LibreConverterTest {
   /**
    * As a class rule, the folder exists before startOffice runs and is removed only after
    * stopOffice, so the office profile lasts for the whole class.
    */
   @ClassRule
   public static TemporaryFolder folder = new TemporaryFolder();

   private static Process office;

   private static int port;

   @BeforeClass
   public static void startOffice() throws Exception {
      port = freePort();
      // The profile is passed as a file URI, so the office starts from an empty user installation
      // instead of the machine's own profile.
      String profile = folder.newFolder("profile").toPath().toUri().toString();
      office = new ProcessBuilder("soffice", "--headless", "--norestore", "-env:UserInstallation=" + profile,
            "--accept=socket,host=localhost,port=" + port + ";urp;").inheritIO().start();
      // The deadline is 120000 ms, or two minutes; with a 500 ms pause between tries, that allows
      // about 240 connection attempts.
      long deadline = System.currentTimeMillis() + 120000;
      while (true) {
         try {
            LibreConverter.init(port);
            return;
         } catch (Exception e) {
            if (System.currentTimeMillis() > deadline) {
               // Past the deadline, the last connection exception is rethrown, so the class setup
               // fails with the office's own error.
               throw e;
            }
            Thread.sleep(500);
         }
      }
   }

   @AfterClass
   public static void stopOffice() throws Exception {
      // soffice.bin outlives the soffice wrapper, so its children are stopped too.
      List<ProcessHandle> processes = office.descendants().toList();
      // The child list is taken before destroy, so the children are still known once the wrapper
      // has gone.
      office.destroy();
      for (ProcessHandle process : processes) {
         process.destroy();
      }
      for (ProcessHandle process : processes) {
         // Each child gets up to 60 seconds; get throws a TimeoutException if one is still
         // running.
         process.onExit().get(60, TimeUnit.SECONDS);
      }
      office.waitFor(30, TimeUnit.SECONDS);
   }

   @Test
   public void initReachesTheOfficeAndFailsWhereNothingListens() throws Exception {
      LibreConverter.init(port);
      // A second init on the same port must also succeed.
      LibreConverter.init(port);
      try {
         // A port freshly released by freePort has no listener, so init is expected to throw
         // NoConnectException.
         LibreConverter.init(freePort());
         fail("init on a port where nothing listens");
      } catch (NoConnectException expected) {
      }
   }

   @Test
   public void convertStoresPdfAndOdtAndLeavesTheInputUnchanged() throws Exception {
      File input = textFile();
      byte[] before = Files.readAllBytes(input.toPath());

      byte[] pdf = Files.readAllBytes(convert(input, "writer_pdf_Export", new Hashtable<Object, Object>()));
      assertTrue(startsWith(pdf, "%PDF"));
      // The default export must not produce a 1.4 header, so the filter-property test can show
      // that its property changed the output.
      assertFalse(startsWith(pdf, "%PDF-1.4"));

      Path odt = convert(input, "writer8", new Hashtable<Object, Object>());
      try (ZipFile zip = new ZipFile(odt.toFile())) {
         // An ODF package holds a mimetype entry, and this reads its text to confirm a real text
         // document was stored.
         assertEquals("application/vnd.oasis.opendocument.text",
               new String(zip.getInputStream(zip.getEntry("mimetype")).readAllBytes(), StandardCharsets.US_ASCII));
      }

      // The source bytes must match those read before both conversions.
      assertArrayEquals(before, Files.readAllBytes(input.toPath()));
   }

   @Test
   public void filterPropertiesReachTheExportFilter() throws Exception {
      Hashtable<Object, Object> filterProperties = new Hashtable<Object, Object>();
      // SelectPdfVersion 1 is expected to produce a %PDF-1.4 header, which shows the property
      // reached the filter.
      filterProperties.put("SelectPdfVersion", Integer.valueOf(1));
      byte[] pdf = Files.readAllBytes(convert(textFile(), "writer_pdf_Export", filterProperties));
      assertTrue(startsWith(pdf, "%PDF-1.4"));
   }

   @Test
   public void failedConvertThrowsLeavesNoDocumentOpenAndTheNextSucceeds() throws Exception {
      File missing = new File(folder.getRoot(), "missing.txt");
      try {
         convert(missing, "writer8", new Hashtable<Object, Object>());
         fail("convert of a missing file");
      } catch (Exception expected) {
      }
      try {
         convert(textFile(), "no_such_filter", new Hashtable<Object, Object>());
         fail("convert with an unknown filter");
      } catch (Exception expected) {
      }
      // After both failures, the office's component list must be empty.
      assertFalse(officeHoldsDocuments());
      assertTrue(Files.size(convert(textFile(), "writer8", new Hashtable<Object, Object>())) > 0);
   }

   private static Path convert(File input, String filterName, Hashtable<Object, Object> filterProperties)
         throws Exception {
      // The output name is the input name plus the filter, for example x.tmp.writer8, in the
      // folder root.
      Path output = new File(folder.getRoot(), input.getName() + "." + filterName).toPath();
      Hashtable<Object, Object> storeProperties = new Hashtable<Object, Object>();
      storeProperties.put("FilterName", filterName);
      LibreConverter.convert(port, input.toPath().toUri().toString(), output.toUri().toString(), storeProperties,
            filterProperties);
      return output;
   }

   private static File textFile() throws Exception {
      File input = folder.newFile();
      Files.writeString(input.toPath(), "A small plain text.\n");
      return input;
   }

   private static boolean officeHoldsDocuments() throws Exception {
      // A separate UNO bridge is opened to the same port to inspect the office directly.
      XComponentContext context = UnoRuntime.queryInterface(XComponentContext.class,
            UnoUrlResolver.create(Bootstrap.createInitialComponentContext(null))
                  .resolve("uno:socket,host=localhost,port=" + port + ";urp;StarOffice.ComponentContext"));
      return Desktop.create(context).getComponents().createEnumeration().hasMoreElements();
   }

   private static boolean startsWith(byte[] data, String prefix) {
      return new String(data, StandardCharsets.US_ASCII).startsWith(prefix);
   }

   private static int freePort() throws Exception {
      // Port 0 lets the system choose a port; the socket closes on return so the caller can bind
      // it.
      try (ServerSocket socket = new ServerSocket(0)) {
         return socket.getLocalPort();
      }
   }
}
