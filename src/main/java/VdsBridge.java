/*
 * Holds one call's bridge, connection and bridge component so that `close` can dispose the bridge,
 * close the socket, and drop all references.
 */
import com.sun.star.bridge.XBridge;
import com.sun.star.connection.XConnection;
import com.sun.star.lang.XComponent;

class VdsBridge {
   public XBridge bridge;

   public XConnection connection;

   public XComponent bridgeComponent;

   public void close() throws Exception {
      if (bridgeComponent != null) {
         bridgeComponent.dispose();
      }
      if (connection != null) {
         connection.close();
      }
      bridge = null;
      bridgeComponent = null;
      connection = null;
   }

}
