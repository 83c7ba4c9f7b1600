/*
 * Shows the debt summary of the student whose matrícula arrives in the launching Intent. onCreate
 * binds the toolbar and labels, shows the matrícula, then calls ConsultarDeudas. ConsultarDeudas
 * gets a jTDS SQL Server connection from Conexion, reads five amounts from gas.app and the student
 * name from dbo.matricula, and writes them into the labels. The matrícula field is shared state:
 * it is the query parameter and also the value appended to the payment page URL in
 * MandarComprobante. CerrarSesion goes back to LoginActivity and closes this screen.
 */
package com.example.paz_2.practicas;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MainActivity extends AppCompatActivity {

    private Toolbar Toolbar;
    /**
     * Set once in onCreate from the "Matricula" extra and read later by ConsultarDeudas and
     * MandarComprobante.
     */
    private String Matricula;
    private String Nombre;
    private TextView EtiquetaMatricula, EtiquetaCapitalVigente, EtiquetaCapitalVencido, EtiquetaInteresesNormales, EtiquetaInteresesMoratorios, EtiquetaTotal, EtiquetaNombre;

    private Bundle Bundle;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The launching Intent must carry a "Matricula" extra: without it, get returns null and
        // toString throws, so onCreate fails.
        Bundle = getIntent().getExtras();
        Matricula = Bundle.get("Matricula").toString();

        Toolbar = findViewById(R.id.Toolbar);
        // Registering the toolbar as the action bar is what lets the menu from onCreateOptionsMenu
        // appear in it.
        setSupportActionBar(Toolbar);

        EtiquetaMatricula = findViewById(R.id.Matricula);

        EtiquetaCapitalVigente = findViewById(R.id.EtiquetaCapitalVigente);
        EtiquetaCapitalVencido = findViewById(R.id.EtiquetaCapitalVencido);
        EtiquetaInteresesMoratorios = findViewById(R.id.EtiquetaInteresesMoratorios);
        EtiquetaInteresesNormales = findViewById(R.id.EtiquetaInteresesNormales);
        EtiquetaTotal = findViewById(R.id.EtiquetaTotal);
        EtiquetaNombre = findViewById(R.id.EtiquetaNombre);

        EtiquetaMatricula.setText(Matricula);
        EtiquetaNombre.setText(Nombre);

        // Runs synchronously inside onCreate and must stay after every findViewById above, because
        // ConsultarDeudas writes straight into those labels.
        ConsultarDeudas(Matricula);

    }



    @Override
    public boolean onCreateOptionsMenu(Menu Menu) {
        getMenuInflater().inflate(R.menu.menu, Menu);
        // Returning true makes the inflated menu visible.
        return true;
    }



    public void MandarComprobante(View view) {
        String pagina = "http://pagos.example/correo.aspx?var1=";
        // The matrícula is appended as is as the value of var1, so matrícula A123 ends the URL
        // with var1=A123; the page opens in whatever app handles ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pagina + Matricula));
        startActivity(intent);
    }

    public void CerrarSesion(MenuItem item) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the login screen does
        // not return to the debt data.
        finish();
    }

    /**
     * Returns an open connection, or null after showing a toast and printing the stack trace when
     * any step throws, so every caller must check for null before use.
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
            // Loading the jTDS class registers its driver with DriverManager, which is what lets
            // getConnection accept the jdbc:jtds URL.
            Class.forName(CLASE).newInstance();
            Conection = DriverManager.getConnection(Url);


        } catch (Exception e){
            Toast.makeText(this, "No se puede establecer conexión.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return Conection;
    }



    /**
     * Reuses one connection for both queries and only reads the first row of each. If gas.app has
     * no row for the matrícula, the five amount labels keep their current text, while the name
     * label always gets either the name or "No disponible". A SQLException from either query is
     * reported with a toast and a stack trace.
     */
    public void ConsultarDeudas(String Matricula){
        try{
            Connection con = Conexion();
            // Conexion has already shown its own toast, so returning here just leaves the labels
            // unchanged.
            if (con == null) return;
            String SQL = "SELECT cap_vigente,cap_vencido,int_normales,int_moratorios,total FROM gas.app WHERE Matricula = ?";
            PreparedStatement preparedStatement = con.prepareStatement(SQL);
            preparedStatement.setString(1,Matricula);
            ResultSet resultado = preparedStatement.executeQuery();

            String NuevoTextoCapitalVigente = "";
            String NuevoTextoCapitalVencido = "";
            String NuevoTextoInteresesNormales = "";
            String NuevoTextoInteresesMoratorios = "";
            String NuevoTextoTotal = "";

            if (resultado.next()) {
                // Concatenating with "" formats the float with Float.toString, so 1500 shows as
                // "1500.0", and a SQL NULL reads as 0.0 through getFloat.
                NuevoTextoCapitalVigente = NuevoTextoCapitalVigente + resultado.getFloat(1);
                NuevoTextoCapitalVencido = NuevoTextoCapitalVencido + resultado.getFloat(2);
                NuevoTextoInteresesNormales = NuevoTextoInteresesNormales + resultado.getFloat(3);
                NuevoTextoInteresesMoratorios = NuevoTextoInteresesMoratorios + resultado.getFloat(4);
                NuevoTextoTotal = NuevoTextoTotal + resultado.getFloat(5);

                EtiquetaCapitalVigente.setText(NuevoTextoCapitalVigente);
                EtiquetaCapitalVencido.setText(NuevoTextoCapitalVencido);
                EtiquetaInteresesNormales.setText(NuevoTextoInteresesNormales);
                EtiquetaInteresesMoratorios.setText(NuevoTextoInteresesMoratorios);
                EtiquetaTotal.setText(NuevoTextoTotal);
            }

            String SQL2 = "SELECT nombre_alumno FROM dbo.matricula WHERE matricula = ?";
            PreparedStatement preparedStatement2 = con.prepareStatement(SQL2);
            preparedStatement2.setString(1,Matricula);
            ResultSet resultado2 = preparedStatement2.executeQuery();

            String NuevoTextoNombre = "";

            if(resultado2.next()){
                NuevoTextoNombre = NuevoTextoNombre + resultado2.getString(1);
                EtiquetaNombre.setText(NuevoTextoNombre);
            } else {
                // Used when dbo.matricula has no row for this matrícula.
                NuevoTextoNombre = NuevoTextoNombre + "No disponible";
                EtiquetaNombre.setText(NuevoTextoNombre);
            }

            preparedStatement2.close();
            con.close();


        } catch (SQLException e){
            Toast.makeText(this, "No se pudieron recabar datos, compruebe la conexión", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
