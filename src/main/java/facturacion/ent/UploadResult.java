/*
 * Holds an upload status and a trackId; trackId starts empty, not null.
 */
package facturacion.ent;

import java.io.Serializable;

public class UploadResult implements Serializable {

    public String status;
    public String trackId = "";
}
