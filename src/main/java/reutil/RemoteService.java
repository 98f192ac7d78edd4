package reutil;

/** The communication service looked up on the local RMI registry as "SIICom&lt;port&gt;". */
public interface RemoteService extends Service {
}
