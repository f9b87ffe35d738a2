package api;

/**
 * Client whose getService() returns the service proxy a remote call goes through.
 */
public abstract class ServiceClient {
    public abstract Object getService();
}
