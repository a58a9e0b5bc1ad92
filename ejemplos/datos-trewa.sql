-- Rows for the Trewa example: two systems, the default one named by the TRSTMA constant, and a user.
INSERT INTO TR_CONSTANTES_GN (C_CONSTANTE, T_VALOR) VALUES ('TRSTMA', 'GESTION');
INSERT INTO GN_SISTEMAS (X_STMA, C_SISTEMA, D_SISTEMA) VALUES (1, 'GESTION', 'Gestión de expedientes');
INSERT INTO GN_SISTEMAS (X_STMA, C_SISTEMA, D_SISTEMA) VALUES (2, 'AYUDAS', 'Ayudas y subvenciones');
INSERT INTO GN_USUARIOS (C_USUARIO, T_NOMBRE) VALUES ('ADMIN', 'Administración');
