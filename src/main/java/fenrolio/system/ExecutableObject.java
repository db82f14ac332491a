/*
 * An empty interface that declares no methods, so implementing it requires nothing.
 */
package fenrolio.system;

public interface ExecutableObject{
}
