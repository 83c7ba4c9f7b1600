/*
 * Registers a password, email and phone for a matrícula. ClickRegistro checks that the four fields
 * are filled, then calls RegistrarUsuario. RegistrarUsuario gets a connection from Conexion and
 * either updates the existing gas.app row, only while that row still has no password, or inserts a
 * new row. On success the user is sent to LoginActivity with the matrícula as an extra. onStop
 * finishes the activity, so once another screen covers it, it cannot be returned to with Back.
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
import java.sql.ResultSet;
import java.sql.SQLException;

public class RegistroActivity extends AppCompatActivity {

    /**
     * Material wrappers whose setError shows the validation message under each field; their order
     * here is the order in which ClickRegistro checks them.
     */
    TextInputLayout CajaMatricula, CajaTelefono, CajaCorreo, CajaContrasena;
    Intent CambiarLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);


        CajaMatricula = findViewById(R.id.CajaMatriculaRegistro);
        CajaTelefono = findViewById(R.id.CajaTelefonoRegistro);
        CajaCorreo = findViewById(R.id.CajaCorreoRegistro);
        CajaContrasena = findViewById(R.id.CajaContraseñaRegistro);
    }


    public void ClickRegistro(View view) {

        // Clears at most one existing error, the first found in field order. If matrícula and
        // phone both show errors, only matrícula's is cleared here; the rest are cleared only once
        // all four fields are filled.
        if(CajaMatricula.getError() != null)
            CajaMatricula.setError(null);
        else if(CajaTelefono.getError() != null)
            CajaTelefono.setError(null);
        else if(CajaCorreo.getError() != null)
            CajaCorreo.setError(null);
        else if(CajaContrasena.getError() != null)
            CajaContrasena.setError(null);

        // Only the first empty field in order is marked: with phone and email both empty, only
        // phone gets the message and nothing is sent to the database.
        if(CajaMatricula.getEditText().getText().toString().isEmpty()){
            CajaMatricula.setError("El campo no puede estar vacío");
        }
        else if(CajaTelefono.getEditText().getText().toString().isEmpty()){
            CajaTelefono.setError("El campo no puede estar vacío");
        }
        else if(CajaCorreo.getEditText().getText().toString().isEmpty()) {
            CajaCorreo.setError("El campo no puede estar vacío");
        }
        else if(CajaContrasena.getEditText().getText().toString().isEmpty()) {
            CajaContrasena.setError("El campo no puede estar vacío");
        }

        else{
            CajaMatricula.setError(null);
            CajaTelefono.setError(null);
            CajaCorreo.setError(null);
            CajaContrasena.setError(null);

            String Matricula = CajaMatricula.getEditText().getText().toString();

            // RegistrarUsuario has already shown its own toast on failure, so returning here
            // leaves the user on the filled form to retry.
            if (!RegistrarUsuario(Matricula,
                    CajaTelefono.getEditText().getText().toString(),
                    CajaCorreo.getEditText().getText().toString(),
                    CajaContrasena.getEditText().getText().toString())) return;

            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("Matricula", Matricula);
            Toast.makeText(this, "Inicie sesión por favor", Toast.LENGTH_LONG).show();
            // Starting LoginActivity triggers onStop below, which finishes this form.
            startActivity(intent);
        }



    }



    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on every stop also discards the form when the app is just sent to the
        // background, so its field contents are lost.
        finish();
    }


    public void Logear(View view) {
        CambiarLogin = new Intent(this, LoginActivity.class);

        startActivity(CambiarLogin);
        // Finishing here removes the form from the back stack.
        finish();

    }

    /**
     * Same connection logic as in MainActivity: returns null after showing a toast when the driver
     * cannot load or the server does not answer.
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
            Class.forName(CLASE).newInstance();
            Conection = DriverManager.getConnection(Url);


        } catch (Exception e){
            Toast.makeText(this, "No se puede establecer conexión.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return Conection;
    }

    /**
     * Returns true only after the UPDATE or INSERT succeeded. The try-with-resources closes the
     * connection on every exit, and it skips close when Conexion returned null. Any SQLException,
     * including the one thrown on purpose below, ends in the same toast and a false result.
     */
    public boolean RegistrarUsuario(String Matricula, String Telefono, String Correo, String Contraseña){
        try (Connection con = Conexion()) {
            if (con == null) return false;
            String SQL = "SELECT * FROM gas.app WHERE Matricula = ?";
            PreparedStatement preparedStatement = con.prepareStatement(SQL);
            preparedStatement.setString(1,Matricula);
            ResultSet resultado = preparedStatement.executeQuery();

            if (resultado.next()) {
                // The contraseña IS NULL condition stops registration from overwriting a password
                // that is already set.
                String SQL2 = "UPDATE gas.app SET contraseña = ?, email = ?, telefono = ? WHERE matricula = ? AND contraseña IS NULL";
                PreparedStatement preparedStatement2 = con.prepareStatement(SQL2);
                preparedStatement2.setString(1,Contraseña);
                preparedStatement2.setString(2,Correo);
                preparedStatement2.setString(3,Telefono);
                preparedStatement2.setString(4,Matricula);
                // Zero rows updated means this matrícula already has a password, and it is turned
                // into a SQLException so it takes the same failure path.
                if (preparedStatement2.executeUpdate() == 0)
                    throw new SQLException();
                Toast.makeText(this, "Registro completado exitosamente", Toast.LENGTH_LONG).show();

            } else {
                // The values are positional, so the ten parameters must follow the table's column
                // order: matrícula first, password, email and phone seventh to ninth, and every
                // other column null.
                String SQL2 = "INSERT INTO gas.app VALUES (?,?,?,?,?,?,?,?,?,?)";
                PreparedStatement preparedStatement2 = con.prepareStatement(SQL2);
                preparedStatement2.setString(1,Matricula);
                preparedStatement2.setString(2,null);
                preparedStatement2.setString(3,null);
                preparedStatement2.setString(4,null);
                preparedStatement2.setString(5,null);
                preparedStatement2.setString(6,null);
                preparedStatement2.setString(7,Contraseña);
                preparedStatement2.setString(8,Correo);
                preparedStatement2.setString(9,Telefono);
                preparedStatement2.setString(10,null);
                preparedStatement2.executeUpdate();
                Toast.makeText(this, "Registro completado exitosamente", Toast.LENGTH_LONG).show();
            }
            return true;

        } catch (SQLException e){
            Toast.makeText(this, "No se pudo completar su registro, compruebe la conexión", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return false;
    }


}
