/*
 * Runs CommerceActivity, the store and account screen, against a commerce API reached over the
 * network, driving it through its views and dialogs as a user would. Each step clicks a view found
 * by its exact text, fills dialog fields, and waits with await until the screen's loading flag
 * drops, so network calls finish before anything is checked. Messages are read from the screen's
 * AlertDialog and then dismissed, which lets the next click reach the screen behind it. Some
 * checks call the API directly with HttpURLConnection and the session's bearer token to see what
 * the server recorded.
 */
package ru.lordevio.navigation.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.lordevio.navigation.MainActivity;
import ru.lordevio.navigation.Screens;

/** Runs the store screen against the commerce API stand-in (stubs/commerce-api, started by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class CommerceActivityTest {

    @Rule
    public final TestRule device = Screens.device();

    @Before
    public void standInIsRunning() {
        // A plain socket connect with a 3 s timeout checks that the API host answers before each
        // test, so a missing server fails with one clear message rather than with timeouts inside
        // the screen.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("api.vendor.example", 443), 3000);
        } catch (IOException e) {
            fail("The commerce API stand-in does not answer at api.vendor.example:443; run stubs/commerce-api/start.sh ("
                    + e + ")");
        }
    }

    @Test
    public void storeJobSignsInBuysAnUnpaidOrderAndSignsOut() throws Exception {
        CommerceActivity activity = open();
        View screen = activity.getWindow().getDecorView();
        // open has already waited for the catalog, so the product and its price row are on screen.
        assertNotNull(find(screen, "Карты Приморья, 12 мес."));
        assertNotNull(find(screen, "Карты, от 2490 ₽"));

        // A fresh random address on each run means account creation always asks for an account
        // that does not exist yet.
        String email = "buyer-" + UUID.randomUUID() + "@example.org";
        click(activity, "Аккаунт");
        click(activity, "Создать аккаунт");
        for (View box : all(activity.dialog.getWindow().getDecorView(), CheckBox.class)) {
            ((CheckBox) box).setChecked(true);
        }
        submit(activity, email, "correct horse battery");
        assertMessage(activity, "ссылку для подтверждения");

        // Buying asks for the account first.
        click(activity, "Магазин");
        click(activity, "Выбрать срок");
        click(activity, "Купить за 2490 ₽");
        // Without a session, the purchase switches the screen to tab 2 instead of starting
        // payment.
        assertEquals(2, activity.tab);
        // A wrong password is tried first and must be refused before the correct one is sent
        // through the sign-in button.
        submit(activity, email, "wrong horse battery");
        assertMessage(activity, "Неверный e-mail или пароль");
        click(activity, "Войти");
        submit(activity, email, "correct horse battery");
        // The session is kept in the device key store; the server's licence status is signed by a key the app refuses.
        assertMessage(activity, "Licence status signer is not trusted");
        // Although the licence status is refused, sign-in leaves a session, and the account tab
        // shows the e-mail.
        assertTrue(activity.hasSession());
        assertNotNull(find(activity.getWindow().getDecorView(), email));

        click(activity, "Магазин");
        click(activity, "Выбрать срок");
        click(activity, "Купить за 2490 ₽");
        await(activity);
        // The pending order id is read after await, once the purchase request has finished; the
        // page opened for payment must end in that id.
        String order = activity.billing.getPendingOrderId();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://api.vendor.example/v1/pay/" + order, page.getDataString());
        // The payment page, as the browser shows it: no payment is taken, its link leads back to the app.
        String html = new String(get(page.getDataString(), null).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("оплата невозможна"));
        // The regex's greedy leading .* makes it keep the last href in the page; that link is sent
        // back to the screen as a view intent, as the browser would return to the app.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(html.replaceAll("(?s).*href=\"([^\"]+)\".*", "$1"))));
        shadowOf(Looper.getMainLooper()).idle();
        await(activity);
        assertMessage(activity, "Подтверждение оплаты пока не получено.");
        // The screen reports that payment is not confirmed yet and keeps the same order pending.
        assertEquals(order, activity.billing.getPendingOrderId());

        // Buying enrolled this device with the keys the device key store made for it.
        String token = activity.client.getSession().accessToken;
        String account = new String(get("https://api.vendor.example/v1/account", token).getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
        assertTrue(account, account.contains("\"device_bound\": true"));
        click(activity, "Аккаунт");
        click(activity, "Выйти из аккаунта");
        click(activity, "Выйти");
        assertFalse(activity.hasSession());
        // After sign-out the old token no longer works, and the account endpoint answers 401.
        assertEquals(401, get("https://api.vendor.example/v1/account", token).getResponseCode());
    }

    @Test
    public void catalogInAnotherCurrencyIsRefused() throws Exception {
        // The catalog currency is changed on the server through setCurrency before the screen
        // opens.
        setCurrency("EUR");
        try {
            CommerceActivity activity = open();
            assertMessage(activity, "Unsupported catalog currency");
            assertTrue(activity.products.isEmpty());
        } finally {
            // Runs even when an assertion fails, so later tests load the catalog in roubles again.
            setCurrency("RUB");
        }
    }

    @Test
    public void fromTheMainMenuPasswordResetAndAPaymentReturnWithoutAnOrder() throws Exception {
        MainActivity map = Screens.start();
        Screens.menu(map, "Магазин и аккаунт");
        // The main menu starts the store screen with an intent, and the screen is built from that
        // same intent.
        Intent start = shadowOf(map).getNextStartedActivity();
        CommerceActivity activity = Robolectric.buildActivity(CommerceActivity.class, start).setup().get();
        await(activity);
        click(activity, "Аккаунт");
        click(activity, "Восстановить пароль");
        ((EditText) all(activity.dialog.getWindow().getDecorView(), EditText.class).get(0)).setText("nobody@example.org");
        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity);
        // Password reset for an address with no account still shows the neutral message naming
        // that address.
        assertMessage(activity, "Если аккаунт существует, на nobody@example.org отправлена ссылка для смены пароля.");

        // The payment page's return link with no order waiting.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vendorapp://payment/complete")));
        shadowOf(Looper.getMainLooper()).idle();
        // A payment return link with no pending order is answered with a message instead of a
        // payment check.
        assertMessage(activity, "Нет заказа, ожидающего оплаты.");

        // Restoring access is offered with the subscriptions, which need an account session.
        click(activity, "Подписки");
        // Without a session, the subscriptions tab shows only a sign-in prompt.
        assertNotNull(find(activity.getWindow().getDecorView(), "Войдите в аккаунт, чтобы увидеть подписки."));
    }

    private static CommerceActivity open() throws InterruptedException {
        CommerceActivity activity = Robolectric.buildActivity(CommerceActivity.class).setup().get();
        await(activity);
        return activity;
    }

    private static void await(CommerceActivity activity) throws InterruptedException {
        // Polls for up to 30 s; the do-while idles the main looper at least once even when loading
        // is already false, so work posted just before the call still runs.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.loading && System.currentTimeMillis() < deadline);
        assertFalse("the screen is still loading", activity.loading);
    }

    private static void click(CommerceActivity activity, String text) {
        // Clicks go to the open dialog when one is showing and to the activity window otherwise,
        // so a view with the same text behind a dialog is not hit.
        View root = activity.dialog != null && activity.dialog.isShowing()
                ? activity.dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        view.performClick();
        // Idling after the click runs whatever the click posted to the main looper before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the e-mail and password of the open dialog and presses its main button. */
    private static void submit(CommerceActivity activity, String email, String password) throws Exception {
        AlertDialog dialog = activity.dialog;
        // The first EditText found depth-first takes the e-mail and the second the password, so
        // this relies on the dialog's field order.
        ArrayList<View> inputs = all(dialog.getWindow().getDecorView(), EditText.class);
        ((EditText) inputs.get(0)).setText(email);
        ((EditText) inputs.get(1)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(activity);
    }

    private static void assertMessage(CommerceActivity activity, String part) {
        AlertDialog dialog = activity.dialog;
        assertNotNull("no message shown", dialog);
        // Reads the standard message view of the dialog last kept in activity.dialog; a null
        // dialog fails with "no message shown".
        String message = String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertTrue(message, message.contains(part));
        // Dismissing the message lets the next click reach the screen, since click prefers a
        // showing dialog.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares the whole text, so a label only containing the wanted text does
        // not match; buttons match too, because they are TextViews.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first search: the first match in child order wins, and null means no view
                // in the tree has that text.
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ArrayList<View> all(View view, Class<?> type) {
        ArrayList<View> found = new ArrayList<>();
        // The root itself is included when it matches, followed by every descendant in depth-first
        // order.
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static HttpURLConnection get(String url, String token) throws IOException {
        // No request is sent here; the connection opens when the caller reads the stream or the
        // response code.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            // Only calls given a token carry the bearer header; a null token leaves the request
            // without one.
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private static void setCurrency(String currency) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://api.vendor.example/stub/catalog/currency").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is a JSON object holding the currency code; any response other than 200
            // fails the test.
            out.write(("{\"currency\":\"" + currency + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
