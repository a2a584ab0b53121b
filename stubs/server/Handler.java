// Stand-in for the app's own PHP backend: one endpoint (or one `act` of it).
package server;

public interface Handler {
	Reply handle(Request r) throws Exception;
}
