-- Schema of the configuration database (datos/config/bd): the connection settings (one row) and
-- the list of companies. DatabaseTemplates runs it with H2's RunScript where that database is
-- missing. It holds the columns ServerConfig.applySchemaChanges adds, so that they are found
-- already applied. The row points the server at this machine with the code's default ports.
CREATE TABLE CONFIG (
    NombreHost VARCHAR_IGNORECASE DEFAULT '',
    PuertoRMI INTEGER DEFAULT 0,
    PuertoRMI2 INTEGER DEFAULT 0,
    PuertoDatos INTEGER DEFAULT 0,
    PuertoDatos2 INTEGER DEFAULT 0,
    primeraClaveMaestra VARCHAR_IGNORECASE(50) DEFAULT '',
    RutaRespaldos VARCHAR_IGNORECASE(1000) DEFAULT '',
    DireccionPivote VARCHAR_IGNORECASE DEFAULT ''
);

CREATE TABLE Empresa (
    Rut VARCHAR_IGNORECASE DEFAULT '',
    Nombre VARCHAR_IGNORECASE(120) DEFAULT NULL,
    pais INTEGER DEFAULT 0,
    primeraClave VARCHAR_IGNORECASE(50) DEFAULT '',
    cache INTEGER DEFAULT 0,
    exigirPrimeraClave INTEGER DEFAULT 0
);

INSERT INTO CONFIG (NombreHost, PuertoRMI, PuertoRMI2, PuertoDatos, PuertoDatos2)
    VALUES ('127.0.0.1', 1099, 2001, 1100, 0);
