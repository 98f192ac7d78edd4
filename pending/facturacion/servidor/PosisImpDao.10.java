package facturacion.servidor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import facturacion.ent.ConfigImpresionCotizacion;
import facturacion.ent.ConfigImpresionGasto;
import facturacion.ent.ConfigImpresionNotaVenta;
import facturacion.ent.ConfigImpresionOtta;
import facturacion.ent.ConfigImpresionPagoC;
import reutil.AppException;
import reutil.DbHelper;
import reutil.DbSession;
import reutil.FooterItem;
import reutil.Permisos;

/**
 * Configuraciones de layout/impresion. Cada tabla (PosisImpCot, PosisImpNV,
 * PosisImpOTTA, PosisImpGasto, PosisImpPagoC) se lee desde su primera fila y se
 * actualiza completa. Esta seccion cubre Cotizacion, NotaVenta, OTTA, Gasto y
 * PagoC (con sus items de pie, y los items de firma donde aplica).
 */
public class PosisImpDao {

    public void saveCotizacionConfig(DbSession s, ConfigImpresionCotizacion config) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.checkPermission(s, 0);
            config.prepareForSave();
            DbHelper.executeUpdate(s, "UPDATE PosisImpCot SET mostrarFirmaVendedor=" + config.mostrarFirmaVendedor + ",cargoFirmaVendedor='" + config.cargoFirmaVendedor + "',mostrarKilos=" + config.mostrarKilos + ",codigoISO='" + config.codigoIso + "'" + ",detalleExtendidoAlFinal=" + config.detalleExtendidoAlFinal + ",mostrarAno=" + config.mostrarAno + ",TipoLetra='" + config.tipoLetra + "',PorteLetraEsquina=" + config.porteLetraEsquina + ",DetallesSoloMayusculas=" + config.detallesSoloMayusculas + ",TextoEsquina='" + config.textoEsquina + "',InterlineadoTextoEsquina=" + config.interlineadoTextoEsquina + ",TextoEsquinaX=" + config.textoEsquinaX + ",TextoEsquinaY=" + config.textoEsquinaY + ",textoEsquinaConTitulo=" + config.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + config.textoEsquinaCentrado + ",conLogo=" + config.conLogo + ",logoALaDerecha=" + config.logoALaDerecha + ",anchoMaxLogo=" + config.anchoMaxLogo + ",altoMaxLogo=" + config.altoMaxLogo + ",TextoArribaDet='" + config.textoArribaDet + "',TextoAbajoDet='" + config.textoAbajoDet + "',TextoComentario='" + config.textoComentario + "',ComentarioConTitulo=" + config.comentarioConTitulo + ",porteLetraDetalles=" + config.porteLetraDetalles + ",TextoAbajoAceptacionCliente='" + config.textoAbajoAceptacionCliente + "',ConDireccion=" + config.conDireccion + ",ConComuna=" + config.conComuna + ",ConCiudad=" + config.conCiudad + ",ConFono=" + config.conFono + ",ConFax=" + config.conFax + ",ConColNItem=" + config.conColNItem + ",ConColCodigo=" + config.conColCodigo + ",ConColUnidad=" + config.conColUnidad + ",usarCodsBarra=" + config.usarCodsBarra + ",usarCodsCli=" + config.usarCodsCli + ",TextoAlPie='" + config.textoAlPie + "',UnaSolaLineaAlPie=" + config.unaSolaLineaAlPie + ",UsarDiasValidez=" + config.usarDiasValidez + ",VendedorAbajo=" + config.vendedorAbajo + ",VendedorAbajoIzq=" + config.vendedorAbajoIzq + ",ConAceptacionCliente=" + config.conAceptacionCliente + ",OrientacionH=" + config.orientacionH + ",CentrarLogosAbajo=" + config.centrarLogosAbajo + ",topeImpY=" + config.topeImpY + ",ahorrarLineas=" + config.ahorrarLineas + ",imgsAbajoDesc=" + config.imgsAbajoDesc + ",prefNumeroPD='" + config.prefNumeroPD + "',PorteX=" + config.porteX + ",PorteY=" + config.porteY + ",AjusteX=" + config.ajusteX + ",AjusteY=" + config.ajusteY);
            DbHelper.executeUpdate(s, "DELETE FROM ItemPieCot");
            for (int i = 0; i < config.itemsPie.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO ItemPieCot (Numero, Etiqueta, Contenido) VALUES(" + i + ", '" +
                        ((FooterItem) config.itemsPie.get(i)).label + "', '" + ((FooterItem) config.itemsPie.get(i)).value + "')");
            DbHelper.commit(s);
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    public ConfigImpresionNotaVenta loadNotaVentaConfig(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.checkPermission(s, 0);
            ConfigImpresionNotaVenta config = readNotaVentaConfig(s);
            DbHelper.endRead(s);
            return config;
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    static ConfigImpresionNotaVenta readNotaVentaConfig(DbSession s) throws SQLException {
        Statement stmt = DbHelper.getConnection(s).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpNV");
        rs.next();
        ConfigImpresionNotaVenta config = new ConfigImpresionNotaVenta();
        config.tipoLetra = rs.getString("TipoLetra");
        config.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        config.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        config.textoEsquina = rs.getString("TextoEsquina");
        config.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        config.textoEsquinaX = rs.getInt("TextoEsquinaX");
        config.textoEsquinaY = rs.getInt("TextoEsquinaY");
        config.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        config.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        config.conLogo = rs.getInt("ConLogo");
        config.logoALaDerecha = rs.getInt("logoALaDerecha");
        config.anchoMaxLogo = rs.getInt("anchoMaxLogo");
        config.altoMaxLogo = rs.getInt("altoMaxLogo");
        config.textoArribaDet = rs.getString("TextoArribaDet");
        config.textoAbajoDet = rs.getString("TextoAbajoDet");
        config.textoComentario = rs.getString("TextoComentario");
        config.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        config.conDireccion = rs.getInt("ConDireccion");
        config.conComuna = rs.getInt("ConComuna");
        config.conCiudad = rs.getInt("ConCiudad");
        config.conFono = rs.getInt("ConFono");
        config.conFax = rs.getInt("ConFax");
        config.conColNItem = rs.getInt("ConColNItem");
        config.conColCodigo = rs.getInt("ConColCodigo");
        config.textoAlPie = rs.getString("TextoAlPie");
        config.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        config.vendedorAbajo = rs.getInt("VendedorAbajo");
        config.vendedorAbajoIzq = rs.getInt("VendedorAbajoIzq");
        config.orientacionH = rs.getInt("OrientacionH");
        config.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
        config.mostrarCC = rs.getInt("mostrarCC");
        config.topeImpY = rs.getInt("topeImpY");
        config.ahorrarLineas = rs.getInt("ahorrarLineas");
        config.porteX = rs.getInt("PorteX");
        config.porteY = rs.getInt("PorteY");
        config.ajusteX = rs.getInt("AjusteX");
        config.ajusteY = rs.getInt("AjusteY");
        rs.close();
        ResultSet rsItems = stmt.executeQuery("SELECT * FROM ItemPieNV ORDER BY Numero");
        while (rsItems.next())
            config.itemsPie.add(new FooterItem(rsItems.getString("Etiqueta"), rsItems.getString("Contenido")));
        stmt.close();
        return config;
    }

    public void saveNotaVentaConfig(DbSession s, ConfigImpresionNotaVenta config) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.checkPermission(s, 0);
            config.prepareForSave();
            DbHelper.executeUpdate(s, "UPDATE PosisImpNV SET TipoLetra='" + config.tipoLetra + "',PorteLetraEsquina=" + config.porteLetraEsquina + ",DetallesSoloMayusculas=" + config.detallesSoloMayusculas + ",TextoEsquina='" + config.textoEsquina + "',InterlineadoTextoEsquina=" + config.interlineadoTextoEsquina + ",TextoEsquinaX=" + config.textoEsquinaX + ",TextoEsquinaY=" + config.textoEsquinaY + ",textoEsquinaConTitulo=" + config.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + config.textoEsquinaCentrado + ",conLogo=" + config.conLogo + ",logoALaDerecha=" + config.logoALaDerecha + ",anchoMaxLogo=" + config.anchoMaxLogo + ",altoMaxLogo=" + config.altoMaxLogo + ",TextoArribaDet='" + config.textoArribaDet + "',TextoAbajoDet='" + config.textoAbajoDet + "',TextoComentario='" + config.textoComentario + "',porteLetraDetalles=" + config.porteLetraDetalles + ",ConDireccion=" + config.conDireccion + ",ConComuna=" + config.conComuna + ",ConCiudad=" + config.conCiudad + ",ConFono=" + config.conFono + ",ConFax=" + config.conFax + ",ConColNItem=" + config.conColNItem + ",ConColCodigo=" + config.conColCodigo + ",TextoAlPie='" + config.textoAlPie + "',UnaSolaLineaAlPie=" + config.unaSolaLineaAlPie + ",VendedorAbajo=" + config.vendedorAbajo + ",VendedorAbajoIzq=" + config.vendedorAbajoIzq + ",OrientacionH=" + config.orientacionH + ",CentrarLogosAbajo=" + config.centrarLogosAbajo + ",mostrarCC=" + config.mostrarCC + ",topeImpY=" + config.topeImpY + ",ahorrarLineas=" + config.ahorrarLineas + ",PorteX=" + config.porteX + ",PorteY=" + config.porteY + ",AjusteX=" + config.ajusteX + ",AjusteY=" + config.ajusteY);
            DbHelper.executeUpdate(s, "DELETE FROM ItemPieNV");
            for (int i = 0; i < config.itemsPie.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO ItemPieNV (Numero, Etiqueta, Contenido) VALUES(" + i + ", '" +
                        ((FooterItem) config.itemsPie.get(i)).label + "', '" + ((FooterItem) config.itemsPie.get(i)).value + "')");
            DbHelper.commit(s);
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    public ConfigImpresionOtta loadOttaConfig(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.checkPermission(s, 0);
            ConfigImpresionOtta config = readOttaConfig(s);
            DbHelper.endRead(s);
            return config;
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    static ConfigImpresionOtta readOttaConfig(DbSession s) throws SQLException {
        Statement stmt = DbHelper.getConnection(s).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpOTTA");
        rs.next();
        ConfigImpresionOtta config = new ConfigImpresionOtta();
        config.tipoLetra = rs.getString("TipoLetra");
        config.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        config.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        config.textoEsquina = rs.getString("TextoEsquina");
        config.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        config.textoEsquinaX = rs.getInt("TextoEsquinaX");
        config.textoEsquinaY = rs.getInt("TextoEsquinaY");
        config.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        config.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        config.conLogo = rs.getInt("ConLogo");
        config.logoALaDerecha = rs.getInt("logoALaDerecha");
        config.anchoMaxLogo = rs.getInt("anchoMaxLogo");
        config.altoMaxLogo = rs.getInt("altoMaxLogo");
        config.textoArribaDet = rs.getString("TextoArribaDet");
        config.textoAbajoDet = rs.getString("TextoAbajoDet");
        config.textoComentario = rs.getString("TextoComentario");
        config.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        config.conDireccion = rs.getInt("ConDireccion");
        config.conComuna = rs.getInt("ConComuna");
        config.conCiudad = rs.getInt("ConCiudad");
        config.conFono = rs.getInt("ConFono");
        config.conFono2 = rs.getInt("ConFono2");
        config.conFax = rs.getInt("ConFax");
        config.conCelular = rs.getInt("ConCelular");
        config.conColNItem = rs.getInt("ConColNItem");
        config.conColCodigo = rs.getInt("ConColCodigo");
        config.textoAlPie = rs.getString("TextoAlPie");
        config.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        config.vendedorAbajo = rs.getInt("VendedorAbajo");
        config.vendedorAbajoIzq = rs.getInt("VendedorAbajoIzq");
        config.orientacionH = rs.getInt("OrientacionH");
        config.centrarLogosAbajo = rs.getInt("CentrarLogosAbajo");
        config.mostrarCC = rs.getInt("mostrarCC");
        config.topeImpY = rs.getInt("topeImpY");
        config.ahorrarLineas = rs.getInt("ahorrarLineas");
        config.porteX = rs.getInt("PorteX");
        config.porteY = rs.getInt("PorteY");
        config.ajusteX = rs.getInt("AjusteX");
        config.ajusteY = rs.getInt("AjusteY");
        rs.close();
        ResultSet rsItems = stmt.executeQuery("SELECT * FROM ItemPieOTTA ORDER BY Numero");
        while (rsItems.next())
            config.itemsPie.add(new FooterItem(rsItems.getString("Etiqueta"), rsItems.getString("Contenido")));
        rsItems.close();
        ResultSet rsFirmas = stmt.executeQuery("SELECT * FROM FirmaOTTA ORDER BY Numero");
        while (rsFirmas.next())
            config.firmas.add(new FooterItem(rsFirmas.getString("Nombre"), rsFirmas.getString("Cargo")));
        stmt.close();
        return config;
    }

    public void saveOttaConfig(DbSession s, ConfigImpresionOtta config) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.checkPermission(s, 0);
            config.prepareForSave();
            DbHelper.executeUpdate(s, "UPDATE PosisImpOTTA SET TipoLetra='" + config.tipoLetra + "',PorteLetraEsquina=" + config.porteLetraEsquina + ",DetallesSoloMayusculas=" + config.detallesSoloMayusculas + ",TextoEsquina='" + config.textoEsquina + "',InterlineadoTextoEsquina=" + config.interlineadoTextoEsquina + ",TextoEsquinaX=" + config.textoEsquinaX + ",TextoEsquinaY=" + config.textoEsquinaY + ",textoEsquinaConTitulo=" + config.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + config.textoEsquinaCentrado + ",conLogo=" + config.conLogo + ",logoALaDerecha=" + config.logoALaDerecha + ",anchoMaxLogo=" + config.anchoMaxLogo + ",altoMaxLogo=" + config.altoMaxLogo + ",TextoArribaDet='" + config.textoArribaDet + "',TextoAbajoDet='" + config.textoAbajoDet + "',TextoComentario='" + config.textoComentario + "',porteLetraDetalles=" + config.porteLetraDetalles + ",ConDireccion=" + config.conDireccion + ",ConComuna=" + config.conComuna + ",ConCiudad=" + config.conCiudad + ",ConFono=" + config.conFono + ",ConFono2=" + config.conFono2 + ",ConFax=" + config.conFax + ",ConCelular=" + config.conCelular + ",ConColNItem=" + config.conColNItem + ",ConColCodigo=" + config.conColCodigo + ",TextoAlPie='" + config.textoAlPie + "',UnaSolaLineaAlPie=" + config.unaSolaLineaAlPie + ",VendedorAbajo=" + config.vendedorAbajo + ",VendedorAbajoIzq=" + config.vendedorAbajoIzq + ",OrientacionH=" + config.orientacionH + ",CentrarLogosAbajo=" + config.centrarLogosAbajo + ",mostrarCC=" + config.mostrarCC + ",topeImpY=" + config.topeImpY + ",ahorrarLineas=" + config.ahorrarLineas + ",PorteX=" + config.porteX + ",PorteY=" + config.porteY + ",AjusteX=" + config.ajusteX + ",AjusteY=" + config.ajusteY);
            DbHelper.executeUpdate(s, "DELETE FROM ItemPieOTTA");
            for (int i = 0; i < config.itemsPie.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO ItemPieOTTA (Numero, Etiqueta, Contenido) VALUES(" + i + ", '" +
                        ((FooterItem) config.itemsPie.get(i)).label + "', '" + ((FooterItem) config.itemsPie.get(i)).value + "')");
            DbHelper.executeUpdate(s, "DELETE FROM FirmaOTTA");
            for (int i = 0; i < config.firmas.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO FirmaOTTA (Numero, Nombre, Cargo) VALUES(" + i + ", '" +
                        ((FooterItem) config.firmas.get(i)).label + "', '" + ((FooterItem) config.firmas.get(i)).value + "')");
            DbHelper.commit(s);
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    public ConfigImpresionGasto loadGastoConfig(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.checkPermission(s, 0);
            ConfigImpresionGasto config = readGastoConfig(s);
            DbHelper.endRead(s);
            return config;
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    static ConfigImpresionGasto readGastoConfig(DbSession s) throws SQLException {
        Statement stmt = DbHelper.getConnection(s).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpGasto");
        rs.next();
        ConfigImpresionGasto config = new ConfigImpresionGasto();
        config.tipoLetra = rs.getString("TipoLetra");
        config.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        config.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        config.textoEsquina = rs.getString("TextoEsquina");
        config.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        config.textoEsquinaX = rs.getInt("TextoEsquinaX");
        config.textoEsquinaY = rs.getInt("TextoEsquinaY");
        config.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        config.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        config.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        config.textoAlPie = rs.getString("textoAlPie");
        config.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        config.copias = rs.getString("copias");
        config.orientacionH = rs.getInt("OrientacionH");
        config.topeImpY = rs.getInt("topeImpY");
        config.ahorrarLineas = rs.getInt("ahorrarLineas");
        config.porteX = rs.getInt("PorteX");
        config.porteY = rs.getInt("PorteY");
        config.ajusteX = rs.getInt("AjusteX");
        config.ajusteY = rs.getInt("AjusteY");
        rs.close();
        ResultSet rsItems = stmt.executeQuery("SELECT * FROM ItemPieGasto ORDER BY Numero");
        while (rsItems.next())
            config.itemsPie.add(new FooterItem(rsItems.getString("Etiqueta"), rsItems.getString("Contenido")));
        rsItems.close();
        ResultSet rsFirmas = stmt.executeQuery("SELECT * FROM FirmaGasto ORDER BY Numero");
        while (rsFirmas.next())
            config.firmas.add(new FooterItem(rsFirmas.getString("Nombre"), rsFirmas.getString("Cargo")));
        stmt.close();
        return config;
    }

    public void saveGastoConfig(DbSession s, ConfigImpresionGasto config) throws AppException {
        try {
            DbHelper.beginWrite(s);
            Permisos.checkPermission(s, 0);
            config.prepareForSave();
            DbHelper.executeUpdate(s, "UPDATE PosisImpGasto SET TipoLetra='" + config.tipoLetra + "',PorteLetraEsquina=" + config.porteLetraEsquina + ",DetallesSoloMayusculas=" + config.detallesSoloMayusculas + ",TextoEsquina='" + config.textoEsquina + "',InterlineadoTextoEsquina=" + config.interlineadoTextoEsquina + ",TextoEsquinaX=" + config.textoEsquinaX + ",TextoEsquinaY=" + config.textoEsquinaY + ",textoEsquinaConTitulo=" + config.textoEsquinaConTitulo + ",textoEsquinaCentrado=" + config.textoEsquinaCentrado + ",porteLetraDetalles=" + config.porteLetraDetalles + ",TextoAlPie='" + config.textoAlPie + "',UnaSolaLineaAlPie=" + config.unaSolaLineaAlPie + ",OrientacionH=" + config.orientacionH + ",copias='" + config.copias + "',topeImpY=" + config.topeImpY + ",ahorrarLineas=" + config.ahorrarLineas + ",PorteX=" + config.porteX + ",PorteY=" + config.porteY + ",AjusteX=" + config.ajusteX + ",AjusteY=" + config.ajusteY);
            DbHelper.executeUpdate(s, "DELETE FROM ItemPieGasto");
            for (int i = 0; i < config.itemsPie.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO ItemPieGasto (Numero, Etiqueta, Contenido) VALUES(" + i + ", '" +
                        ((FooterItem) config.itemsPie.get(i)).label + "', '" + ((FooterItem) config.itemsPie.get(i)).value + "')");
            DbHelper.executeUpdate(s, "DELETE FROM FirmaGasto");
            for (int i = 0; i < config.firmas.size(); i++)
                DbHelper.executeUpdate(s, "INSERT INTO FirmaGasto (Numero, Nombre, Cargo) VALUES(" + i + ", '" +
                        ((FooterItem) config.firmas.get(i)).label + "', '" + ((FooterItem) config.firmas.get(i)).value + "')");
            DbHelper.commit(s);
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    public ConfigImpresionPagoC loadPagoCConfig(DbSession s) throws AppException {
        try {
            DbHelper.beginRead(s);
            Permisos.checkPermission(s, 0);
            ConfigImpresionPagoC config = readPagoCConfig(s);
            DbHelper.endRead(s);
            return config;
        } catch (Exception ex) {
            throw DbHelper.handleError(s, ex);
        }
    }

    static ConfigImpresionPagoC readPagoCConfig(DbSession s) throws SQLException {
        Statement stmt = DbHelper.getConnection(s).createStatement();
        ResultSet rs = stmt.executeQuery("SELECT * FROM PosisImpPagoC");
        rs.next();
        ConfigImpresionPagoC config = new ConfigImpresionPagoC();
        config.tipoLetra = rs.getString("TipoLetra");
        config.porteLetraEsquina = rs.getInt("PorteLetraEsquina");
        config.detallesSoloMayusculas = rs.getInt("DetallesSoloMayusculas");
        config.textoEsquina = rs.getString("TextoEsquina");
        config.interlineadoTextoEsquina = rs.getInt("InterlineadoTextoEsquina");
        config.textoEsquinaX = rs.getInt("TextoEsquinaX");
        config.textoEsquinaY = rs.getInt("TextoEsquinaY");
        config.textoEsquinaConTitulo = rs.getInt("textoEsquinaConTitulo");
        config.textoEsquinaCentrado = rs.getInt("textoEsquinaCentrado");
        config.porteLetraDetalles = rs.getInt("porteLetraDetalles");
        config.textoAlPie = rs.getString("textoAlPie");
        config.unaSolaLineaAlPie = rs.getInt("UnaSolaLineaAlPie");
        config.copias = rs.getString("copias");
        config.orientacionH = rs.getInt("OrientacionH");
        config.topeImpY = rs.getInt("topeImpY");
        config.ahorrarLineas = rs.getInt("ahorrarLineas");
        config.porteX = rs.getInt("PorteX");
        config.porteY = rs.getInt("PorteY");
        config.ajusteX = rs.getInt("AjusteX");
        config.ajusteY = rs.getInt("AjusteY");
        rs.close();
        ResultSet rsItems = stmt.executeQuery("SELECT * FROM ItemPiePagoC ORDER BY Numero");
        while (rsItems.next())
            config.itemsPie.add(new FooterItem(rsItems.getString("Etiqueta"), rsItems.getString("Contenido")));
        rsItems.close();
        ResultSet rsFirmas = stmt.executeQuery("SELECT * FROM FirmaPagoC ORDER BY Numero");
        while (rsFirmas.next())
            config.firmas.add(new FooterItem(rsFirmas.getString("Nombre"), rsFirmas.getString("Cargo")));
        stmt.close();
        return config;
    }

}
