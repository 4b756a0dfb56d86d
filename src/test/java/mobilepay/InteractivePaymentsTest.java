package mobilepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import billing.standin.BillingServerStandIn;

/**
 * Payments in which the user works with the SDK's screens, through MpActivity against the
 * billing-server stand-in: a form that asks for input, the card screens, the web payment page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class InteractivePaymentsTest {

    private BillingServerStandIn server;
    private PaymentScreen screen;

    @Before
    public void startServer() throws Exception {
        server = BillingServerStandIn.start();
    }

    @After
    public void stopServer() {
        // The screen is null when a test failed before creating one.
        if (screen != null) {
            screen.activity.finish();
            screen.service.onDestroy();
        }
        server.stop();
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match, or null
     * when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition ends the loop at once for a view that has no
        // children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A PNG of the activity with the dialog on top, under target/.
     */
    private void png(Dialog dialog, String name) throws Exception {
        // 720x1280 px is 360x640 dp at xhdpi's scale of 2, which matches the configured
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.activity.getWindow().getDecorView().draw(canvas);
        View view = dialog.getWindow().getDecorView();
        // The dialog gets an exact width of 640 px and a height of at most 1200 px, and is then
        // laid out at its measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // An x offset of 40 = (720 - 640) / 2 centres the dialog horizontally; a measured height
        // of 800 gives a y offset of (1280 - 800) / 2 = 240.
        canvas.translate(40, (1280 - view.getMeasuredHeight()) / 2);
        view.draw(canvas);
        // The file goes under target/ relative to the working directory and replaces any earlier
        // one of the same name.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void formRefusesABadValueAndSendsTheValues() throws Exception {
        screen = new PaymentScreen("input-form", "input-secret", "minutes", 0);
        // View 4 is the button that submits the form.
        Dialog form = screen.awaitDialogWith(4);
        EditText number = find(form.getWindow().getDecorView(), EditText.class);
        number.setText("12");
        screen.click(4);
        // "12" has too few digits, so the form sets an error on the field.
        assertEquals("Enter a phone number of 7 to 15 digits", number.getError().toString());
        png(form, "action-form");

        number.setText("5551234567");
        screen.click(4);
        // The digits are sent to the server as the msisdn value.
        screen.runUntil("the values at the server", () -> server.getRequests().toString().contains("msisdn=5551234567"));
        // The server answers not paid; for this service (type 4) no message follows, the back key ends it.
        screen.awaitResult();
        // Billing status 3 is the not-paid answer.
        assertEquals(3, screen.billingStatus());
        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }

    private static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Only a view's own visibility is checked, so a visible TextView inside a hidden parent is
     * still collected; buttons and edit fields count as TextViews too.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * Fields 1001 to 1004 are holder, number, expiry and CVV; each call also submits with view 4.
     */
    private static void fill(Dialog form, String holder, String number, String expiry, String cvv) {
        ((TextView) form.findViewById(1001)).setText(holder);
        ((TextView) form.findViewById(1002)).setText(number);
        ((TextView) form.findViewById(1003)).setText(expiry);
        ((TextView) form.findViewById(1004)).setText(cvv);
        form.findViewById(4).performClick();
    }

    private ListView options() throws Exception {
        // Waits until the dialog on screen contains a list, which only the options dialog is
        // expected to have.
        screen.runUntil("the other options", () -> screen.showing() != null
                && find(screen.showing().getWindow().getDecorView(), ListView.class) != null);
        return find(screen.showing().getWindow().getDecorView(), ListView.class);
    }

    private int cardRequests() {
        int count = 0;
        for (String request : server.getRequests()) {
            // The trailing space in "POST /card " keeps requests to other paths that begin with
            // /card out of the count.
            count += request.startsWith("POST /card ") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void cardScreensRefuseBadFieldsSendTheCardAndShowTheDecline() throws Exception {
        screen = new PaymentScreen("card", "card-secret", "ticket", 0);
        final Dialog form = screen.awaitDialogWith(1002);
        // One card request is already made before the form shows.
        assertEquals(1, cardRequests());
        fill(form, "", "", "", "");
        assertEquals("Required", ((TextView) form.findViewById(1001)).getError().toString());
        // This number differs from the accepted one only in its last digit, and the unchanged
        // request count shows it was refused without being sent.
        fill(form, "Ann Smith", "4111 1111 1111 1112", "12/39", "123");
        assertEquals("This card number is not valid", ((TextView) form.findViewById(1002)).getError().toString());
        assertEquals(1, cardRequests());

        fill(form, "Ann Smith", "4111111111111111", "12/39", "123");
        screen.runUntil("the decline", () -> text(form).contains("The card was declined."));
        assertEquals(2, cardRequests());
        String sent = server.getRequests().get(server.getRequests().size() - 1);
        // The request carries a card_number field but never the plain digits, so the number is
        // sent in another form.
        assertTrue(sent.contains("action=confirm") && sent.contains("card_number=") && !sent.contains("4111111111111111"));
        assertEquals("The card was declined.", ShadowToast.getTextOfLatestToast());
        png(form, "card-form");

        // The other options lead to logging in, password recovery and a new account.
        form.findViewById(6).performClick();
        // Position 1 of the options leads to the dialog with view 1011; after the clicks on 6 and
        // then 5 the card form returns, and position 2 leads to the account dialog.
        options().performItemClick(null, 1, 1);
        screen.awaitDialogWith(1011);
        screen.click(6);
        screen.awaitDialogWith(12);
        screen.click(5);
        screen.awaitDialogWith(1002).findViewById(6).performClick();
        options().performItemClick(null, 2, 2);
        assertTrue(text(screen.awaitDialogWith(1012)).contains("Create an account"));
    }

    @Test
    public void webPaymentPageEndsUnpaid() throws Exception {
        screen = new PaymentScreen("web-widget", "widget-secret", "level", 0);
        WebView page = (WebView) screen.awaitDialogWith(13).findViewById(13);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(server.getUrl() + "widget"));

        // The user taps Pay on the page: it leads (through the server's redirect) to the result.
        HttpURLConnection pay = (HttpURLConnection) new URL(server.getUrl() + "widget/pay").openConnection();
        // Redirects are not followed, and getHeaderField makes the request, so the redirect target
        // can be read from Location.
        pay.setInstanceFollowRedirects(false);
        String result = pay.getHeaderField("Location");
        pay.disconnect();
        // Hands the redirect target to the page's WebViewClient as if the page had navigated
        // there.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, result);

        screen.awaitResult();
        assertEquals(3, screen.billingStatus());
        screen.runUntil("the failure message", () -> screen.showing() != null && screen.text().contains("The payment failed"));
        // View 4 closes the failure message, which finishes the activity.
        screen.click(4);
        assertTrue(screen.activity.isFinishing());
    }
}
