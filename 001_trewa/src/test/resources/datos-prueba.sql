-- Rows shared by the 001_trewa tests, loaded by BaseDatosPrueba.cargar() after emptying every
-- table. Keys: common rows 1-999; each part of the tests its own range, noted in its heading.

-- Common: two systems (the TRSTMA constant names the first as the default one), users, an organism.
INSERT INTO TR_CONSTANTES_GN (C_CONSTANTE, T_VALOR, D_DESCRIPCION) VALUES ('TRSTMA', 'STMA_DEF', 'Sistema por defecto');
INSERT INTO GN_SISTEMAS (X_STMA, C_SISTEMA, D_SISTEMA) VALUES (1, 'STMA_DEF', 'Sistema por defecto');
INSERT INTO GN_SISTEMAS (X_STMA, C_SISTEMA, D_SISTEMA) VALUES (2, 'STMA_OTRO', 'Otro sistema');
INSERT INTO GN_USUARIOS (C_USUARIO, T_NOMBRE, T_APELLIDO1) VALUES ('USU1', 'Ana', 'Pérez');
INSERT INTO GN_USUARIOS (C_USUARIO, T_NOMBRE, T_APELLIDO1) VALUES ('USU2', 'Luis', 'García');
INSERT INTO GN_UNI_ORG (X_UORG, C_UNI_ORG, D_UNI_ORG) VALUES (10, 'ORG1', 'Organismo uno');
INSERT INTO TR_EXPEDIENTES (X_EXPE, T_NUM_EXP, T_TITULO_EXP) VALUES (900, 'EXP-900', 'Expediente de la transacción');

-- Part A (PCT queries of the base file and pieces 2-19): keys 1000-1999.

-- Part B (PCT queries of pieces 20-34): keys 2000-2999.

-- Part C (pieces 35 and 36, signature service): keys 3000-3999.

-- ServicioTrewa: keys 4000-4999.

-- PostgreSQL variant: keys 5000-5999.
