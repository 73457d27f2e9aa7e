/*
 * Result codes plus a callback that receives a code with optional data.
 */
package fox.core;

public interface ICallback {
    int SUCCESS = 0;
    int ERROR = 1;

    void callback(int code, Object data);
}
