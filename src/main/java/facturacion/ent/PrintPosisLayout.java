/*
 * Holds a printed-document layout in two sets of fields: stored ones with Spanish names, and
 * print-time ones with English names that prepare fills from them after loading. Header labels,
 * top texts and fixed lines live in Vectors of HeaderLabel, PrintText and FixedLine. Static
 * helpers give a header field's default title and its value from a TaxDocument, keyed by the
 * numbers that HeaderLabel.field holds, and split a document title into lines. normalize must run
 * before prepare reads fontName, and prepare must run only once, because it scales coordinates in
 * place.
 */
package facturacion.ent;

import java.io.Serializable;
import java.util.Vector;
import reutil.Util;

public class PrintPosisLayout implements Serializable {

    public int ahorrarLineas;
    public int alignBottom;
    public int altoLogoAbajoMax;
    public int altoLogoMax;
    public int anchoColCodigo;
    public int anchoColPorcDesc;
    public int anchoColPorcImpAdic;
    public int anchoColValorDesc;
    public int anchoLogoMax;
    /**
     * Within this class, codeColumnWidth and the other English-named print fields are set only by
     * prepare. Until then they hold whatever was loaded, or 0.
     */
    public int codeColumnWidth;
    public int colCodigo;
    public int colNItem;
    public int colPorcDesc;
    public int colPorcImpAdic;
    public int colValorDesc;
    public int colorMode;
    public int colorRecuadroSup;
    public int conLogo;
    public int detailFontSize;
    public int detailRows;
    public int drawGrid;
    public int estiloCabecDet;
    public String fontName;
    public String footerNote;
    public int footerNoteSize;
    public int id;
    public int interlineadoCabecera;
    public int interlineadoDetalles;
    public int labelFontSize;
    public int lineHeight;
    public int lineaEntreDets;
    /**
     * FixedLine entries, both of whose endpoints prepare scales in place.
     */
    public Vector lineasFijas = new Vector();
    public int logoMaxHeight;
    public int logoMaxWidth;
    public int logoX;
    public int logoY;
    public int montoEnPalF;
    public int montoEnPalG;
    public int mostrarSumaCantF;
    public int mostrarSumaCantG;
    public String obs;
    public int pageHeight;
    public int pageWidth;
    public int porteLetraCabecera;
    public int porteLetraDetalles;
    public int porteLetraObs;
    public int porteLetraRef;
    public int porteX;
    public int porteY;
    public int printLogo;
    public int recibidoLargo;
    public int showCode;
    public int showCurrencySign;
    public int showDiscountPercent;
    public int showLineNumber;
    public int signoPesoDet;
    public String siiOffice;
    public int soloMayusculas;
    /**
     * prepare leaves textosAdic untouched, unlike textosArriba and textosCabe.
     */
    public Vector textosAdic = new Vector();
    public Vector textosArriba = new Vector();
    public Vector textosCabe = new Vector();
    public String unidadSII;
    public int uppercase;

    /** Header rows the labels take: the highest row plus one. */
    public int getFieldRows() {
        int filas = 0;
        for (int i = 0; i < textosCabe.size(); i++) {
            HeaderLabel l = (HeaderLabel) textosCabe.get(i);
            // nFila counts from 0, so labels on rows 0 and 2 give 3 rows. An empty list gives 0.
            if (l.nFila + 1 > filas) {
                filas = l.nFila + 1;
            }
        }
        return filas;
    }

    /** The header label that shows this field, or null when the layout doesn't print it. */
    public HeaderLabel getField(int field) {
        for (int i = 0; i < textosCabe.size(); i++) {
            HeaderLabel l = (HeaderLabel) textosCabe.get(i);
            // The first label in list order wins when two labels share a field number.
            if (l.field == field) {
                return l;
            }
        }
        return null;
    }

    /** The default title of a header field. */
    public static String getFieldLabel(int field, int docType) {
        switch (field) {
            case 0: return "Se\u00f1or(es)";
            case 1: return "R.U.T.";
            case 2: return "Giro";
            case 3: return "Direcci\u00f3n";
            case 4: return "Comuna";
            case 5: return "Ciudad";
            case 6: return "Fono";
            case 7: return "Fecha emisi\u00f3n";
            case 8: return "Vencimiento";
            case 9: return "Cond. de pago";
            case 10: return "Doc. origen";
            case 11: return "Orden de compra";
            case 12: return "Contacto";
            case 13: return "Email";
            case 14: return "Patente";
            case 15: return "Atenci\u00f3n";
            case 16: return "Gu\u00eda despacho";
            case 17: return "Nombre";
            // Field 18 and any unknown number get an empty title.
            case 18: return "";
            default: return "";
        }
    }

    /** The document's value for a header field; never null. */
    public static String getFieldValue(TaxDocument doc, int field) {
        String v;
        switch (field) {
            // doc.receptor must be non-null for fields 0 to 6, 12 and 13, and doc.transporte for
            // field 14, or a NullPointerException is thrown. A null value inside either object is
            // fine.
            case 0: v = doc.receptor.nombre; break;
            case 1: v = doc.receptor.rut == null ? null : Util.formatRut(doc.receptor.rut); break;
            case 2: v = doc.receptor.giro; break;
            case 3: v = doc.receptor.direccion; break;
            case 4: v = doc.receptor.comuna; break;
            case 5: v = doc.receptor.ciudad; break;
            case 6: v = doc.receptor.fono; break;
            case 7: v = doc.fechaEmision == null ? null : Util.formatoFecha(doc.fechaEmision); break;
            case 8: v = doc.fechaVencimiento == null ? null : Util.formatoFecha(doc.fechaVencimiento); break;
            case 9: v = doc.condicionPago; break;
            case 10: v = doc.originDocument; break;
            case 11: v = doc.ordenCompra; break;
            case 12: v = doc.receptor.contacto; break;
            case 13: v = doc.receptor.email; break;
            case 14: v = doc.transporte.patente; break;
            case 15: v = doc.atencion; break;
            case 16: v = doc.guiaDespacho; break;
            case 17: v = doc.altName; break;
            default: v = "";
        }
        // A null value becomes an empty string, so the result can be drawn without a check.
        return v == null ? "" : v;
    }

    /**
     * The document-type title in capitals, on one line, or on two split at the space nearest the
     * middle when it is longer than 20 characters.
     */
    public static Vector getTitleLines(int docType) {
        String titulo = DocumentType.getName(docType).toUpperCase();
        Vector lineas = new Vector();
        int medio = titulo.length() / 2;
        int corte = -1;
        for (int i = 0; i < titulo.length(); i++) {
            // Keeps the space nearest the middle, and the strict < keeps the earlier of two
            // equally near spaces. For example, a 28-character title with spaces at 4, 7 and 16
            // has its middle at 14, so 16 is chosen. The lines are then the text before and after
            // that space, with the space itself dropped.
            if (titulo.charAt(i) == ' ' && (corte < 0 || Math.abs(i - medio) < Math.abs(corte - medio))) {
                corte = i;
            }
        }
        // A title over 20 characters that has no space stays on one line.
        if (titulo.length() <= 20 || corte < 0) {
            lineas.add(titulo);
        } else {
            lineas.add(titulo.substring(0, corte));
            lineas.add(titulo.substring(corte + 1));
        }
        return lineas;
    }

    /** Whether the layout prints this header field. */
    public boolean hasOption(int field) {
        return getField(field) != null;
    }

    public void normalize() {
        // Only these five strings are normalised. The other text fields are left as loaded.
        fontName = fontName == null ? "" : fontName.trim();
        footerNote = footerNote == null ? "" : footerNote.trim();
        obs = obs == null ? "" : obs.trim();
        siiOffice = siiOffice == null ? "" : siiOffice.trim();
        unidadSII = unidadSII == null ? "" : unidadSII.trim();
    }

    /**
     * Makes a loaded layout ready to print: the stored settings (PosisImpFE, in millimetres) are
     * set on the fields the PDF reads, in points. Done once, on a layout just read.
     */
    public void prepare() {
        // Must come first, because the fontName length test below would throw on a null name.
        normalize();
        pageWidth = scale(porteX);
        pageHeight = scale(porteY);
        printLogo = conLogo;
        // logoX and logoY are overwritten with their scaled values, so a second prepare would
        // scale them again. The same holds for the text, label and line coordinates below.
        logoX = scale(logoX);
        logoY = scale(logoY);
        logoMaxWidth = scale(anchoLogoMax);
        logoMaxHeight = scale(altoLogoMax);
        colorMode = colorRecuadroSup;
        // Overwrites siiOffice with unidadSII after both have been normalised, so any loaded
        // siiOffice is discarded.
        siiOffice = unidadSII;
        uppercase = soloMayusculas;
        if (fontName.length() == 0) {
            // An empty name, including one that was null before normalize, falls back to Tahoma.
            fontName = "Tahoma";
        }
        labelFontSize = porteLetraCabecera;
        lineHeight = interlineadoCabecera;
        detailFontSize = porteLetraDetalles;
        codeColumnWidth = anchoColCodigo;
        showLineNumber = colNItem;
        showCode = colCodigo;
        showDiscountPercent = colPorcDesc;
        showCurrencySign = signoPesoDet;
        drawGrid = lineaEntreDets;
        // Replaces footerNote with obs, so the footerNote that normalize trimmed is dropped.
        footerNote = obs;
        footerNoteSize = porteLetraObs;
        for (int i = 0; i < textosArriba.size(); i++) {
            PrintText t = (PrintText) textosArriba.get(i);
            // Copies the stored text, size and bold onto the print-time names, with a null text
            // becoming empty. Only x and y are scaled.
            t.text = t.texto == null ? "" : t.texto;
            t.size = t.porte;
            t.bold = t.negrita;
            t.x = scale(t.x);
            t.y = scale(t.y);
        }
        for (int i = 0; i < textosCabe.size(); i++) {
            HeaderLabel l = (HeaderLabel) textosCabe.get(i);
            // A null label becomes empty here, but non-null labels are not trimmed.
            if (l.etiqueta == null) {
                l.etiqueta = "";
            }
            // Only xEtiqueta and xContenido are scaled here. nFila stays a row count.
            l.xEtiqueta = scale(l.xEtiqueta);
            l.xContenido = scale(l.xContenido);
        }
        for (int i = 0; i < lineasFijas.size(); i++) {
            FixedLine f = (FixedLine) lineasFijas.get(i);
            f.desdeX = scale(f.desdeX);
            f.desdeY = scale(f.desdeY);
            f.hastaX = scale(f.hastaX);
            f.hastaY = scale(f.hastaY);
        }
    }

    public void prepareForSave() {
        // Only normalises the strings. The print-time fields and scaled coordinates are left as
        // they are.
        normalize();
    }

    /** Millimetres to PDF points. */
    public int scale(int mm) {
        // The conversion is delegated to ConfigImpresionCotizacion.toPoints, and callers store the
        // result back into the same field.
        return ConfigImpresionCotizacion.toPoints(mm);
    }
}
