/*
 * Shows a login form for a matrícula and password and checks the pair against the `gas.app` table
 * over a jTDS JDBC connection that is opened fresh for each attempt. A matching row starts
 * `MainActivity` with the matrícula as an extra and closes this screen. A miss or a connection
 * failure shows a toast and leaves the form in place. `Registrar` swaps this screen for
 * `RegistroActivity`.
 */
package com.example.paz_2.practicas;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LoginActivity extends AppCompatActivity {

    TextInputLayout CajaMatricula, CajaContrasena;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        CajaMatricula = findViewById(R.id.CajaMatriculaLogin);
        CajaContrasena = findViewById(R.id.CajaContraseñaLogin);

        // A plain launch has no "Matricula" extra, so `getStringExtra` gives null and
        // `setText(null)` leaves the box empty.
        CajaMatricula.getEditText().setText(getIntent().getStringExtra("Matricula"));
    }

    public void ClickLogin(View view) {
        // Errors are cleared first so only the current problem shows. The else-if chain then marks
        // only the first empty box: with both empty, just the matrícula box gets the error.
        CajaMatricula.setError(null);
        CajaContrasena.setError(null);

        String Matricula = CajaMatricula.getEditText().getText().toString();
        String Contrasena = CajaContrasena.getEditText().getText().toString();

        if (Matricula.isEmpty()) {
            CajaMatricula.setError("El campo no puede estar vacío");
        }
        else if (Contrasena.isEmpty()) {
            CajaContrasena.setError("El campo no puede estar vacío");
        }
        else if (IniciarSesion(Matricula, Contrasena)) {
            // Login runs synchronously on the calling thread, and `finish()` keeps back navigation
            // from returning to this form.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("Matricula", Matricula);
            startActivity(intent);
            finish();
        }
    }

    public void Registrar(View view) {
        startActivity(new Intent(this, RegistroActivity.class));
        finish();
    }

    /**
     * Returns an open connection, or null after a toast when loading the driver or connecting
     * throws. Callers must check for null and close what they get.
     */
    public Connection Conexion() {
        Connection Conection = null;
        String Url = "";
        try{
            final String USUARIO = "USUARIO_BD";
            final String CONTRASENA = "CONTRASENA_BD";
            final String NOMBRE_BD = "becas";
            final String PUERTO = "1433";
            final String SERVIDOR = "203.0.113.19";
            final String CLASE = "net.sourceforge.jtds.jdbc.Driver";
            final String CADENA = "jdbc:jtds:sqlserver://";

            Url = CADENA + SERVIDOR + ":" +
                    PUERTO + ";databaseName=" + NOMBRE_BD + ";user=" + USUARIO + ";password=" + CONTRASENA + ";" ;

            // Permite la conexión a la base de datos en el hilo principal
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loading the class runs the driver's static registration with `DriverManager`, which
            // `getConnection` needs to find a driver for the `jdbc:jtds:` URL.
            Class.forName(CLASE).newInstance();
            Conection = DriverManager.getConnection(Url);


        } catch (Exception e){
            Toast.makeText(this, "No se puede establecer conexión.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return Conection;
    }

    /**
     * Returns true only when a row matches both values. Try-with-resources closes the connection
     * on every path. A null connection returns false with no second toast, since `Conexion`
     * already showed one.
     */
    public boolean IniciarSesion(String Matricula, String Contrasena) {
        try (Connection con = Conexion()) {
            if (con == null) return false;
            String SQL = "SELECT matricula FROM gas.app WHERE matricula = ? AND contraseña = ?";
            // Both values are bound as parameters rather than joined into the SQL text.
            PreparedStatement preparedStatement = con.prepareStatement(SQL);
            preparedStatement.setString(1, Matricula);
            preparedStatement.setString(2, Contrasena);
            if (preparedStatement.executeQuery().next())
                return true;
            // Reached only when the query returned no row.
            Toast.makeText(this, "Matrícula o contraseña incorrecta", Toast.LENGTH_LONG).show();
        } catch (SQLException e) {
            Toast.makeText(this, "No se pudo iniciar sesión, compruebe la conexión", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return false;
    }
}
