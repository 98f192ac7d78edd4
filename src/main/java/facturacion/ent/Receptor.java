/*
 * Holds a receptor's data: id, branch id, rut, name, giro, street and postal addresses with comuna
 * and city, phones, emails and contact details, and the codigoExtranjero, nacionalidadExtranjero
 * and codigoAdicExtranjero fields. All fields are public and start null or zero, and the class has
 * no methods that check or clean them.
 */
package facturacion.ent;

import java.io.Serializable;

public class Receptor implements Serializable {
    public int idSucursalCliente;
    public String rut;
    public String nombre;
    public String giro;
    public String direccion;
    public String comuna;
    public int idComuna;
    public String ciudad;
    public String fono;
    public String fax;
    public String celular;
    public String email;
    public String contacto;
    public String emailContacto;
    public String fonoContacto;
    public String departamento;
    public String emailEnvioFE;
    public String codigo;
    public String direccionPostal;
    public String comunaPostal;
    public String ciudadPostal;
    public String codigoExtranjero;
    public String nacionalidadExtranjero;
    public String codigoAdicExtranjero;
    public int id;
}
