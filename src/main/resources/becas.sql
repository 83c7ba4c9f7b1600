CREATE SCHEMA gas;

CREATE TABLE gas.app (
    matricula VARCHAR(20) PRIMARY KEY,
    cap_vigente NUMERIC(12, 2),
    cap_vencido NUMERIC(12, 2),
    int_normales NUMERIC(12, 2),
    int_moratorios NUMERIC(12, 2),
    total NUMERIC(12, 2),
    contraseña VARCHAR(50),
    email VARCHAR(100),
    telefono VARCHAR(20),
    observaciones VARCHAR(200)
);

CREATE TABLE dbo.matricula (
    matricula VARCHAR(20) PRIMARY KEY,
    nombre_alumno VARCHAR(100)
);
