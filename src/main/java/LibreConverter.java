/*
 * Converts documents by driving a running office process through a UNO socket connection on
 * localhost. Each public call opens its own connection and URP bridge, gets the remote Desktop,
 * and loads the document hidden and read-only. `convert` then stores the document with the given
 * store and filter properties. Both public calls close the document and dispose the bridge in
 * `finally` blocks, so cleanup runs even when a step throws. The bridge name is derived from the
 * port, and a leftover bridge with that name is disposed before a new one is created.
 */
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;

import java.util.Hashtable;
import java.util.Set;

public class LibreConverter {
   /**
    * Loads a new blank Writer document ("private:factory/swriter") and closes it again, so the
    * full connect-load-close path runs once without storing anything.
    */
   public static void init(int port) throws Exception {
      VdsBridge bridge = null;
      try {
         bridge = establishConnection(port);
         closeDocument(openDocument(acquireDesktop(bridge.bridge), "private:factory/swriter"));
      } finally {
         if (bridge != null) {
            bridge.close();
         }
         bridge = null;
      }
   }

   /**
    * `storeProperties` become top-level store arguments, while `filterProperties` are nested
    * inside them as a single FilterData value.
    */
   public static void convert(int port, String inputUrl, String outputUrl, Hashtable<Object, Object> storeProperties,
         Hashtable<Object, Object> filterProperties) throws Exception {

      VdsBridge bridge = null;
      try {
         bridge = establishConnection(port);
         XDesktop desktop = acquireDesktop(bridge.bridge);
         XComponent document = openDocument(desktop, inputUrl);
         try {
            saveDocument(document, outputUrl, storeProperties, filterProperties);
         } finally {
            // The inner `finally` closes the document even if saving throws, and it runs before
            // the outer `finally` disposes the bridge that the remote close call needs.
            closeDocument(document);
         }
      } finally {
         // And do not forget to free used system resources ...
         if (bridge != null) {
            bridge.close();
         }
         bridge = null;
      }
   }

   /**
    * Only connects to localhost; `connect` throws if nothing listens on `port`, so `init` and
    * `convert` fail before any document work starts.
    */
   private static VdsBridge establishConnection(int port) throws Exception {
      // a) create own connection to the office process
      XComponentContext xContext = Bootstrap.createInitialComponentContext(null);
      XMultiComponentFactory xMgr = xContext.getServiceManager();
      XConnector xConnector = UnoRuntime.queryInterface(XConnector.class,
            xMgr.createInstanceWithContext("com.sun.star.connection.Connector", xContext));
      XConnection connection = xConnector.connect("socket,host=localhost,port=" + port + ",tcpNoDelay=1");
      // b) create a bridge supporting UNO URP protocol
      //    make sure, that different bridge names are used for different connections!
      XBridgeFactory xBridgeFactory = UnoRuntime.queryInterface(XBridgeFactory.class,
            xMgr.createInstanceWithContext("com.sun.star.bridge.BridgeFactory", xContext));
      // For example, port 2002 gives "libreConverterBridge_2002"; any bridge already registered
      // under that name is disposed so `createBridge` can reuse the name.
      String bridgeName = "libreConverterBridge_" + port;
      // remove any bridge, that may exist with the same name
      XBridge existingBridge = xBridgeFactory.getBridge(bridgeName);
      if (existingBridge != null) {
         XComponent xBridgeComponent = UnoRuntime.queryInterface(XComponent.class, existingBridge);
         if (xBridgeComponent != null) {
            xBridgeComponent.dispose();
         }
      }
      existingBridge = null;
      // The null instance provider means this side offers no objects to the office and only calls
      // into it.
      XBridge theBridge = xBridgeFactory.createBridge(bridgeName, "urp", connection, null);
      VdsBridge result = new VdsBridge();
      result.bridge = theBridge;
      result.connection = connection;
      // Kept so that `VdsBridge.close` can dispose the bridge before closing the connection.
      result.bridgeComponent = UnoRuntime.queryInterface(XComponent.class, theBridge);
      return result;
   }

   /**
    * "StarOffice.ServiceManager" is the remote initial object; its DefaultContext property gives
    * the remote context, so the Desktop is created inside the office process rather than locally.
    */
   private static XDesktop acquireDesktop(XBridge bridge) throws Exception {
      // Get initial object from remote uno bridge
      XMultiComponentFactory xMulFactory = UnoRuntime.queryInterface(
            XMultiComponentFactory.class, bridge.getInstance("StarOffice.ServiceManager"));

      XPropertySet properties = UnoRuntime.queryInterface(XPropertySet.class, xMulFactory);
      Object context = properties.getPropertyValue("DefaultContext");
      XComponentContext xContext = UnoRuntime.queryInterface(XComponentContext.class, context);
      return UnoRuntime.queryInterface(XDesktop.class,
            xMulFactory.createInstanceWithContext("com.sun.star.frame.Desktop", xContext));
   }

   /**
    * "_blank" loads into a new frame; Hidden shows no window and ReadOnly opens the source
    * read-only, which `storeToURL` does not need since it writes a copy elsewhere.
    */
   private static XComponent openDocument(XDesktop desktop, String url) throws Exception {
      XComponentLoader xCLoader = UnoRuntime.queryInterface(XComponentLoader.class, desktop);
      PropertyValue[] propertyValues = new PropertyValue[2];
      propertyValues[0] = new PropertyValue();
      propertyValues[0].Name = "Hidden";
      propertyValues[0].Value = new Boolean(true);
      propertyValues[1] = new PropertyValue();
      propertyValues[1].Name = "ReadOnly";
      propertyValues[1].Value = new Boolean(true);
      return xCLoader.loadComponentFromURL(url, "_blank", 0, propertyValues);
   }

   private static void saveDocument(XComponent document, String outputUrl, Hashtable<Object, Object> storeProperties,
         Hashtable<Object, Object> filterProperties) throws Exception {

      // Entries follow Hashtable iteration order, not insertion order.
      PropertyValue[] tempPropertyValues = new PropertyValue[filterProperties.size()];
      Set<Object> filterKeys = filterProperties.keySet();
      int j = 0;
      for (Object key : filterKeys) {
         tempPropertyValues[j] = new PropertyValue();
         tempPropertyValues[j].Name = key.toString();
         tempPropertyValues[j].Value = filterProperties.get(key);
         j++;
      }

      // One extra slot is reserved for FilterData; for example, two store properties fill indices
      // 0 and 1, leaving `k` at 2 for FilterData.
      PropertyValue[] propertyValues = new PropertyValue[storeProperties.size() + 1];
      Set<Object> propertyKeys = storeProperties.keySet();
      int k = 0;
      for (Object key : propertyKeys) {
         propertyValues[k] = new PropertyValue();
         propertyValues[k].Name = key.toString();
         propertyValues[k].Value = storeProperties.get(key);
         k++;
      }

      // FilterData is added even when `filterProperties` is empty, in which case it holds an empty
      // array.
      propertyValues[k] = new PropertyValue();
      propertyValues[k].Name = "FilterData";
      propertyValues[k].Value = tempPropertyValues;

      XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, document);
      xStorable.storeToURL(outputUrl, propertyValues);
   }

   /**
    * `close(true)` hands ownership to any listener that vetoes the close, so that listener can
    * close the document later; components without XCloseable are disposed directly.
    */
   private static void closeDocument(XComponent document) throws Exception {
      XCloseable xCloseable = UnoRuntime.queryInterface(XCloseable.class, document);
      if (xCloseable != null) {
         xCloseable.close(true);
      } else {
         document.dispose();
      }

   }

}
