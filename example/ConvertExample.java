import java.nio.file.Path;
import java.util.Hashtable;

/**
 * Converts one file through an office that already listens on the given port. Arguments: port,
 * input path, output path, FilterName, then any number of Name=Value filter properties.
 */
public class ConvertExample {
   public static void main(String[] args) throws Exception {
      int port = Integer.parseInt(args[0]);
      Hashtable<Object, Object> storeProperties = new Hashtable<Object, Object>();
      storeProperties.put("FilterName", args[3]);
      Hashtable<Object, Object> filterProperties = new Hashtable<Object, Object>();
      for (int i = 4; i < args.length; i++) {
         String[] pair = args[i].split("=", 2);
         filterProperties.put(pair[0], pair[1]);
      }

      LibreConverter.init(port);
      LibreConverter.convert(port, Path.of(args[1]).toUri().toString(), Path.of(args[2]).toUri().toString(),
            storeProperties, filterProperties);
      System.out.println(args[2]);
   }
}
