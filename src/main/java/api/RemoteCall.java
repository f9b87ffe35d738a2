/*
 * Callback that receives a service client and a result object.
 */
package api;

public interface RemoteCall {
    /**
     * Implementations get both the client and the untyped result object together.
     */
    void accept(ServiceClient client, Object result);
}
