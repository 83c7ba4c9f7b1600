/*
 * Drives the app's activities under Robolectric and checks their field errors, toasts, started
 * intents and database rows. The database is reached through `LoginActivity`'s own `Conexion`.
 * `Consultar` runs one statement with positional values, and the tests use it both to seed rows
 * before driving a screen and to read back what a screen wrote. Each test seeds its own matrícula
 * (L100, R100, M100) in the shared tables.
 */
package com.example.paz_2.practicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

@RunWith(RobolectricTestRunner.class)
public class PracticasTest {

    /**
     * Must equal the text both forms set on an empty box.
     */
    private static final String VACIO = "El campo no puede estar vacío";

    private <T extends Activity> T Abrir(Class<T> clase, Intent intent) {
        // `setup()` runs the activity through create, start and resume, so `onCreate` has filled
        // the views before a test reads them.
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    private String Consultar(String SQL, Object... valores) throws Exception {
        // A `LoginActivity` is built only to reach `Conexion`. The connection, not the activity,
        // is closed when the try ends.
        try (Connection con = Abrir(LoginActivity.class, null).Conexion()) {
            PreparedStatement sentencia = con.prepareStatement(SQL);
            // JDBC parameters start at 1, hence `i + 1`. `setObject` lets one call take strings
            // and numbers alike, such as 1000.5 or 200.
            for (int i = 0; i < valores.length; i++) sentencia.setObject(i + 1, valores[i]);
            // `execute()` is true only when a result set comes back, so INSERT and UPDATE return
            // null, as do queries with no row.
            ResultSet fila = sentencia.execute() ? sentencia.getResultSet() : null;
            return fila != null && fila.next() ? fila.getString(1) : null;
        }
    }

    private void Escribir(Activity activity, int id, String texto) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(texto);
    }

    private String Texto(View vista) {
        return ((TextView) vista).getText().toString();
    }

    private CharSequence Error(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    private String Siguiente(Activity activity) {
        // `getNextStartedActivity` removes the intent it returns, so each call consumes one
        // started activity.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    // The launcher is LoginActivity, and it opens.
    @Test
    public void ElLanzadorAbreElLogin() {
        // The intent comes from the manifest's launcher entry.
        Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.example.paz_2.practicas");
        assertEquals(LoginActivity.class.getName(), lanzador.getComponent().getClassName());
        assertTrue(Abrir(LoginActivity.class, lanzador).findViewById(R.id.CajaContraseñaLogin).isShown());
    }

    // Empty boxes, a wrong pair, then a registered pair.
    @Test
    public void IniciarSesion() throws Exception {
        Consultar("INSERT INTO gas.app (matricula, contraseña) VALUES (?, ?)", "L100", "secreta");
        LoginActivity login = Abrir(LoginActivity.class, null);
        // With both boxes empty, only the matrícula box is marked, by the else-if chain.
        login.findViewById(R.id.BotonLogin).performClick();
        assertEquals(VACIO, Error(login, R.id.CajaMatriculaLogin));
        Escribir(login, R.id.CajaMatriculaLogin, "L100");
        login.findViewById(R.id.BotonLogin).performClick();
        assertEquals(VACIO, Error(login, R.id.CajaContraseñaLogin));
        Escribir(login, R.id.CajaContraseñaLogin, "otra");
        login.findViewById(R.id.BotonLogin).performClick();
        assertEquals("Matrícula o contraseña incorrecta", ShadowToast.getTextOfLatestToast());
        // The wrong pair started nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        Escribir(login, R.id.CajaContraseñaLogin, "secreta");
        login.findViewById(R.id.BotonLogin).performClick();
        // The failed attempt queued no intent, so the next one is the login's `MainActivity`
        // intent.
        assertEquals("L100", shadowOf(login).getNextStartedActivity().getStringExtra("Matricula"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void ElBotonDeRegistroAbreElRegistro() {
        LoginActivity login = Abrir(LoginActivity.class, null);
        login.findViewById(R.id.BotonRegistrar).performClick();
        assertEquals(RegistroActivity.class.getName(), Siguiente(login));
    }

    // Each empty box its error; a new matrícula inserted, a registered one refused, an unregistered one updated.
    @Test
    public void Registrar() throws Exception {
        // The order must match the order in which `RegistroActivity` checks the boxes. Each click
        // should mark only the first empty one: with i=1, matrícula is filled and only teléfono
        // errs. The values end up R100, dato1, dato2, dato3, which is why the stored password is
        // dato3.
        int[] cajas = {R.id.CajaMatriculaRegistro, R.id.CajaTelefonoRegistro, R.id.CajaCorreoRegistro, R.id.CajaContraseñaRegistro};
        RegistroActivity registro = Abrir(RegistroActivity.class, null);
        for (int i = 0; i < cajas.length; i++) {
            registro.findViewById(R.id.BotonRegistro).performClick();
            for (int j = 0; j < cajas.length; j++)
                assertEquals(j == i ? VACIO : null, Error(registro, cajas[j]));
            Escribir(registro, cajas[i], i == 0 ? "R100" : "dato" + i);
        }
        registro.findViewById(R.id.BotonRegistro).performClick();
        assertTrue(ShadowToast.showedToast("Registro completado exitosamente"));
        assertEquals("dato3", Consultar("SELECT contraseña FROM gas.app WHERE matricula = ?", "R100"));
        // The registration's next intent carries the matrícula, and `LoginActivity` prefills it.
        LoginActivity login = Abrir(LoginActivity.class, shadowOf(registro).getNextStartedActivity());
        assertEquals("R100", Texto(((TextInputLayout) login.findViewById(R.id.CajaMatriculaLogin)).getEditText()));

        // The same matrícula with a password already set is refused, so nothing is started.
        Escribir(registro, R.id.CajaCorreoRegistro, "nuevo");
        registro.findViewById(R.id.BotonRegistro).performClick();
        assertNull(shadowOf(registro).getNextStartedActivity());
        // Nulling the password makes the row count as unregistered, so the next click updates its
        // email instead of refusing.
        Consultar("UPDATE gas.app SET contraseña = NULL WHERE matricula = ?", "R100");
        registro.findViewById(R.id.BotonRegistro).performClick();
        assertEquals("nuevo", Consultar("SELECT email FROM gas.app WHERE matricula = ?", "R100"));
    }

    @Test
    public void LogearVuelveAlLogin() {
        RegistroActivity registro = Abrir(RegistroActivity.class, null);
        registro.findViewById(R.id.BotonLogear).performClick();
        assertEquals(LoginActivity.class.getName(), Siguiente(registro));
        assertTrue(registro.isFinishing());
    }

    // The debts and the name, or "No disponible" without one.
    @Test
    public void ConsultarDeudas() throws Exception {
        // The expected text shows each amount as a Java double: 200 is shown as "200.0" and 4 as
        // "4.0".
        Consultar("INSERT INTO gas.app (matricula, cap_vigente, cap_vencido, int_normales, int_moratorios, total) "
                + "VALUES (?, ?, ?, ?, ?, ?)", "M100", 1000.5, 200, 30.25, 4, 1234.75);
        Consultar("INSERT INTO dbo.matricula VALUES (?, ?)", "M100", "Ana López");
        MainActivity main = Abrir(MainActivity.class, new Intent().putExtra("Matricula", "M100"));
        String mostrado = "";
        for (int id : new int[] {R.id.Matricula, R.id.EtiquetaNombre, R.id.EtiquetaCapitalVigente, R.id.EtiquetaCapitalVencido,
                R.id.EtiquetaInteresesNormales, R.id.EtiquetaInteresesMoratorios, R.id.EtiquetaTotal})
            mostrado += Texto(main.findViewById(id)) + "|";
        assertEquals("M100|Ana López|1000.5|200.0|30.25|4.0|1234.75|", mostrado);
        // M200 has no row in `dbo.matricula`, so the name falls back.
        main = Abrir(MainActivity.class, new Intent().putExtra("Matricula", "M200"));
        assertEquals("No disponible", Texto(main.findViewById(R.id.EtiquetaNombre)));
        // Only the connection `Consultar` holds is still open, which shows the screens closed
        // theirs.
        assertEquals("1", Consultar("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
    }

    // The receipt's page, then log out through the toolbar's menu.
    @Test
    public void ComprobanteYCerrarSesion() {
        MainActivity main = Abrir(MainActivity.class, new Intent().putExtra("Matricula", "M300"));
        main.findViewById(R.id.BotonComprobante).performClick();
        Intent pagina = shadowOf(main).getNextStartedActivity();
        // The button opens a browser view intent, passing the matrícula as `var1`.
        assertEquals(Intent.ACTION_VIEW + " http://pagos.example/correo.aspx?var1=M300", pagina.getAction() + " " + pagina.getData());

        // Runs pending main-thread tasks so the toolbar's menu exists before it is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        // `performIdentifierAction` returns true only when the item was handled.
        assertTrue(((Toolbar) main.findViewById(R.id.Toolbar)).getMenu().performIdentifierAction(R.id.CerrarSesion, 0));
        assertEquals(LoginActivity.class.getName(), Siguiente(main));
        assertTrue(main.isFinishing());
    }
}
