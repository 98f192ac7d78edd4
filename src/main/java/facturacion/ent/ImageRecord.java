/*
 * Serializable record of one numbered image: long ids fileId, imageId and miniImageId, plus the
 * long values archivo and archivoMini.
 */
package facturacion.ent;

import java.io.Serializable;

public class ImageRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    public long archivo;
    public long archivoMini;
    public long fileId;
    public long imageId;
    public long miniImageId;
    public int numero;
}
