/*
 * Plays a host app and its user through the payment SDK. The test starts the BillingServerStandIn
 * and, for each service, calls buy. buy closes the previous payment, sets up and binds MpService,
 * and starts MpActivity with the shop's intent. The user actions then act on the dialog in shown
 * and wait in step or look. Fields carry the open payment across these helpers. finishPayment
 * delivers each result and tears the payment down, so it runs before every buy and once at the
 * end.
 */
package example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import billing.standin.BillingServerStandIn;
import mobilepay.MpActivity;
import mobilepay.MpService;
import mobilepay.PaymentScreen;

import static org.robolectric.Shadows.shadowOf;

/**
 * The payment SDK's example: a calling app's part of a payment. The shop screen starts MpActivity
 * for a result with a service id, secret and product, the user goes through the SDK's screens, and
 * the shop prints the result that comes back. It runs under Robolectric against the billing-server
 * stand-in (stubs/billing/standin), once for each of its services, and writes a PNG of each screen
 * to target/payment-example/. Robolectric plays the device: it binds and starts MpService, delivers
 * the reply SMS and hands the result back to the shop.
 *
 * Run: mvn -B -q test -Dtest=PaymentSdkExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PaymentSdkExample.DeviceDialogs.class)
public class PaymentSdkExample {

    /**
     * An activity's managed dialogs as the device handles them: removeDialog dismisses the dialog,
     * and a dialog shown again is prepared again (Robolectric's own Activity does neither).
     */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        /**
         * The shadowed Activity itself, needed to call its own onPrepareDialog.
         */
        @RealObject
        private Activity activity;

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                // onPrepareDialog is protected, so it is called by reflection, and only for a
                // dialog already created by an earlier showing.
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
            }
            return super.showDialog(id, args);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            Dialog dialog = getDialogById(id);
            // The dialog is fetched first because super drops it from the id map, after which
            // getDialogById no longer finds it.
            super.removeDialog(id);
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The calling app's screen.
     */
    public static class ShopActivity extends Activity {
        /**
         * Sends the three extras MpActivity reads; request code 1 comes back in onActivityResult.
         */
        void buy(String serviceId, String secret, String product) {
            Intent intent = new Intent(this, MpActivity.class);
            intent.putExtra(MpActivity.EXTRA_SERVICE_ID, serviceId);
            intent.putExtra(MpActivity.EXTRA_IN_APP_SECRET, secret);
            intent.putExtra(MpActivity.EXTRA_PRODUCT_NAME, product);
            // Robolectric records the started intent instead of launching it; buy picks it up from
            // the shadow.
            startActivityForResult(intent, 1);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            System.out.println("  result code " + (resultCode == RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
            Bundle extras = data != null ? data.getExtras() : null;
            // Keys print from their last dotted part, e.g. "a.b.status" prints as "status"; with
            // no extras the empty set prints nothing.
            for (String key : extras != null ? extras.keySet() : new java.util.TreeSet<String>()) {
                System.out.println("  " + key.substring(key.lastIndexOf('.') + 1) + " = " + extras.get(key));
            }
        }
    }

    private Application app;
    private BillingServerStandIn server;
    /**
     * How many lines of server.getRequests() are already printed, so finishPayment prints only new
     * ones.
     */
    private int requestsSeen;
    private MpService service;
    private ActivityController<MpActivity> payment;
    private String name;
    /**
     * Counts look calls within the current service and numbers each PNG.
     */
    private int screen;
    /**
     * The dialog the user's actions go to; step replaces it when a different one comes on top.
     */
    private Dialog shown;
    private ShopActivity shop;
    /**
     * The intent the shop started, kept so the result can be returned for it.
     */
    private Intent request;

    @Test
    public void payForEachServiceOfTheStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The finally block stops the server even when a step throws.
        server = BillingServerStandIn.start();
        try {
            // carrier billing: price, accept, terms, processing; the reply SMS comes; not paid
            buy("carrier-billing", "carrier-secret", "gold");
            click(4);
            click(4);
            receiveSms("13011", "GOLD: reply received");
            click(4);
            // virtual credits: the price list changes the price, then accept; not paid
            buy("virtual-credits", "credits-secret", "coins");
            click(7);
            choose(2);
            click(4);
            next();
            click(4);
            // a form: a bad phone number is refused, a good one is sent; not paid, the user leaves with Back
            buy("input-form", "input-secret", "minutes");
            next();
            type("12");
            press(4);
            type("5551234567");
            click(4);
            back();
            // a card: empty fields and a bad number are refused, a good card is sent and declined
            buy("card", "card-secret", "ticket");
            next();
            card("", "", "", "");
            card("Ann Smith", "4111 1111 1111 1112", "12/39", "123");
            card("Ann Smith", "4111111111111111", "12/39", "123");
            back();
            // the web payment page
            buy("web-widget", "widget-secret", "level");
            tapPay(server.getUrl() + "widget/pay");
            click(4);
            // services the server turns down or does not know
            buy("unsupported-country", "country-secret", "gold");
            buy("no-such-service", "secret", "gold");
            // No later buy closes the last payment, so it is closed here.
            finishPayment();
            // Runs after every payment so each statistics session has had the chance to end.
            statistics();
        } finally {
            server.stop();
        }
    }

    private void buy(String serviceId, String secret, String product) throws Exception {
        // Closes the previous payment first, so each service starts with no leftover dialogs or
        // service.
        finishPayment();
        System.out.println(serviceId + ":");
        name = serviceId;
        screen = 0;
        shown = null;
        // A new MpService for each payment; bindService from the app then connects to this
        // instance's binder.
        service = Robolectric.setupService(MpService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MpService.class), service.onBind(null));

        shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shop.buy(serviceId, secret, product);
        request = shadowOf(shop).getNextStartedActivityForResult().intent;
        // setup runs create, start and resume with the shop's intent, as if the shop had launched
        // it.
        payment = Robolectric.buildActivity(MpActivity.class, request).setup();
        // Whatever the SDK showed during setup becomes the first screen, and step then waits for
        // the one after it.
        shown = ShadowDialog.getLatestDialog();
        look();
        step();
    }

    /**
     * Once MpActivity has finished, its result goes back to the shop.
     */
    private void finishPayment() throws Exception {
        if (payment == null) {
            return;
        }
        MpActivity activity = payment.get();
        // The result is still delivered; the code is whatever the activity has set,
        // RESULT_CANCELED if nothing.
        if (!activity.isFinishing()) {
            System.out.println("  (the payment screen is still open)");
        }
        if (shadowOf(activity).getResultIntent() == null) {
            System.out.println("  no result");
        }
        shadowOf(shop).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        payment.pause().stop().destroy();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss(); // as the device does for a destroyed activity's dialogs
        }
        // Clearing the record means top() and getLatestDialog see only the next payment's dialogs.
        ShadowDialog.reset();
        // Half a second of real time lets the SDK's last requests reach the server before its log
        // is read.
        Thread.sleep(500);
        java.util.List<String> requests = server.getRequests();
        // Only lines added since the last payment: with 5 seen and 8 logged, indexes 5 to 7 print.
        for (String line : requests.subList(requestsSeen, requests.size())) {
            System.out.println("  server got " + line);
        }
        requestsSeen = requests.size();
        // Ends the service instance created in buy.
        service.onDestroy();
        payment = null;
    }

    /**
     * The SDK ends its statistics session 5 s after a payment screen closes and uploads it: waits
     * (at most 60 s) until no statistics thread of the SDK is left, then prints what the stand-in got.
     */
    private void statistics() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Looks for frames of those two SDK classes in every live thread; the loop ends once none
        // remain or 60 s have passed.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .anyMatch(frame -> frame.getClassName().matches("mobilepay\\.(DelayedSessionEndRunnable|SendStatisticsTask)"))) {
            Thread.sleep(50);
        }
        System.out.println("statistics: the stand-in got " + server.getSessions().size() + " session(s)");
        for (JSONObject session : server.getSessions()) {
            java.util.List<String> events = new java.util.ArrayList<String>();
            // Each session's "l" array holds events whose "e" field is listed; "i" holds the
            // service id printed with them.
            for (int i = 0; i < session.getJSONArray("l").length(); i++) {
                events.add(session.getJSONArray("l").getJSONObject(i).getString("e"));
            }
            System.out.println("  session of " + session.getJSONObject("i").opt("service id") + ": " + events);
        }
    }

    private void click(int viewId) throws Exception {
        // The view is found in the current dialog; step then waits for the screen the click leads
        // to.
        shown.findViewById(viewId).performClick();
        System.out.println("  clicked " + viewId);
        step();
    }

    private void choose(int item) throws Exception {
        // In a list dialog the item is clicked by its position.
        shadowOf((AlertDialog) shown).clickOnItem(item);
        System.out.println("  chose item " + item);
        step();
    }

    private void type(String text) throws Exception {
        // The first EditText found in the dialog gets the text; nothing waits here, so a press or
        // click must follow.
        findView(shown.getWindow().getDecorView(), EditText.class).setText(text);
        System.out.println("  typed " + text);
    }

    /**
     * Searches depth-first in child order and returns the first match, or null when the tree holds
     * none.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The phone receives an SMS, as the platform broadcasts it, once the SDK waits for it (as a
     * carrier's reply comes after the SDK's own SMS).
     */
    private void receiveSms(String from, String text) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Advances the looper in 100 ms steps until the SDK reports that it waits; after 60 s the
        // SMS is sent anyway.
        while (System.currentTimeMillis() < end && !PaymentScreen.waitsForSms()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The SMS_RECEIVED broadcast carries an array of raw PDUs and their format, which is how
        // its readers decode it.
        sms.putExtra("pdus", new Object[]{deliverPdu(from, text)});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        System.out.println("  SMS from " + from + ": " + text);
        step();
    }

    /**
     * Waits for the next screen without doing anything (the SDK works or the server answers).
     */
    private void next() throws Exception {
        step();
    }

    /**
     * The user fills in the card form and presses OK; the form stays with what the SDK or the
     * server says of it.
     */
    private void card(String holder, String number, String expiry, String cvv) throws Exception {
        ((TextView) shown.findViewById(1001)).setText(holder);
        ((TextView) shown.findViewById(1002)).setText(number);
        ((TextView) shown.findViewById(1003)).setText(expiry);
        ((TextView) shown.findViewById(1004)).setText(cvv);
        // The form stays on screen, so press is used instead of click.
        System.out.println("  card \"" + holder + "\" \"" + number + "\" \"" + expiry + "\" \"" + cvv + "\"");
        press(4);
    }

    /**
     * The user presses Back on the payment screen.
     */
    private void back() throws Exception {
        // Back is skipped silently once the SDK has finished.
        if (!payment.get().isFinishing()) {
            payment.get().onBackPressed();
            System.out.println("  Back");
            step();
        }
    }

    /**
     * Presses a button that keeps the screen (such as a form that refuses its input).
     */
    private void press(int viewId) throws Exception {
        shown.findViewById(viewId).performClick();
        System.out.println("  pressed " + viewId);
        // Twenty rounds give 2 s of looper time and 1 s of real time for the SDK and server to
        // answer, without waiting for a new dialog.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // shown is left as it is, since the screen does not change.
        look();
    }

    /**
     * The user taps "Pay" on the web payment page; the WebView follows the page's link and hands
     * the address it leads to (the server's redirect) to the SDK's page client.
     */
    private void tapPay(String link) throws Exception {
        // The link is fetched without following redirects, to read the Location header the server
        // gives.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
        connection.setInstanceFollowRedirects(false);
        // A reply other than 302 leaves the link itself as the address.
        String target = connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : link;
        connection.disconnect();
        // Robolectric's WebView loads nothing, so the page client is called directly with the
        // address the page would have gone to.
        android.webkit.WebView page = findView(shown.getWindow().getDecorView(), android.webkit.WebView.class);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, target);
        System.out.println("  tapped Pay: " + target);
        step();
    }

    /**
     * Runs the SDK until it shows another screen or finishes (at most 60 s), then writes a PNG of
     * what is on screen.
     */
    private void step() throws Exception {
        MpActivity activity = payment.get();
        long end = System.currentTimeMillis() + 60000;
        // Only a showing dialog other than this one counts as a new screen.
        Dialog before = shown;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            // Each round advances the looper by 100 ms of scheduled time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent started;
            // Robolectric only records startService calls; the ones for MpService go to the
            // instance from buy with start id 1, and the rest are dropped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (MpService.class.getName().equals(started.getComponent().getClassName())) {
                    service.onStartCommand(started, 0, 1);
                }
            }
            Dialog latest = top();
            if (latest != null && latest != before) {
                shown = latest;
                break;
            }
            // A real-time pause lets the SDK's worker threads and the server run between rounds.
            Thread.sleep(20);
        }
        look();
    }

    private void look() throws Exception {
        // Runs anything already due on the main looper so the screen is up to date.
        shadowOf(Looper.getMainLooper()).idle();
        MpActivity activity = payment.get();
        screen++;
        Dialog dialog = top();
        // Texts are read only from a dialog of a running activity; e.g. a dialog with "Price" and
        // an OK button gives " Price [OK]".
        String texts = dialog != null && !activity.isFinishing() ? describe(dialog.getWindow().getDecorView()) : "";
        if (!activity.isFinishing() && texts.isEmpty()) {
            // A dialog with no visible text is reported as a page, and no dialog at all as nothing
            // on screen.
            texts = dialog != null ? " (a page)" : " (nothing on screen)";
        }
        // Newlines are replaced so each screen prints on one line.
        System.out.println("  screen " + screen + (activity.isFinishing() ? ": finished" : ":") + texts.replace('\n', ' '));
        // Compared by identity with the last printed toast, so each toast prints once.
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        writePng(activity);
    }

    /**
     * The toast look printed last.
     */
    private Toast toast;

    /**
     * The dialog on top: the one shown last that is still showing.
     */
    private static Dialog top() {
        // The latest dialog may already be dismissed; the list is then scanned from its newest
        // end.
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest.isShowing()) {
            return latest;
        }
        java.util.List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (int i = shownDialogs.size() - 1; i >= 0; i--) {
            if (shownDialogs.get(i).isShowing()) {
                return shownDialogs.get(i);
            }
        }
        return null;
    }

    /**
     * The texts on a screen, buttons in brackets.
     */
    private static String describe(View view) {
        // A hidden or gone view adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // EditText is tested first because it is a TextView too; its hint is shown instead of
            // its text, so a form reads the same before and after typing.
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() : ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                return "";
            }
            // Button is also a TextView, so the brackets are decided here.
            return view instanceof Button ? " [" + text + "]" : " " + text;
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(describe(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private void writePng(MpActivity activity) throws Exception {
        View window = activity.getWindow().getDecorView();
        // 720 × 1280 pixels is the 360 × 640 dp screen of the @Config qualifiers at xhdpi's scale
        // of 2.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFE0E0E0);
        // A window not yet laid out has width 0 and is left as the grey background.
        if (window.getWidth() > 0) {
            window.draw(canvas);
        }
        Dialog onTop = top();
        // The other showing dialogs are drawn first and the top one last, so it covers them.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog != onTop) {
                draw(canvas, dialog);
            }
        }
        if (onTop != null) {
            draw(canvas, onTop);
        }
        File dir = new File("target/payment-example");
        dir.mkdirs();
        // e.g. card-4.png for the fourth screen of the card service.
        File file = new File(dir, name + "-" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void draw(Canvas canvas, Dialog dialog) {
        View view = dialog.getWindow().getDecorView();
        // Each dialog is laid out 640 pixels wide and at most 1200 high, whatever its window's
        // size.
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        // A 40 px left margin centres 640 in 720; vertically, a height of 400 gives (1280 - 400) /
        // 2 = 440, and a height of 1200 is held at 40.
        canvas.translate(40, Math.max(40, (1280 - view.getMeasuredHeight()) / 2));
        view.draw(canvas);
        canvas.restore();
    }

    /**
     * An SMS-DELIVER PDU (GSM 03.40) from a number, with the text in the 7-bit default alphabet
     * (letters, digits and common signs).
     */
    private static byte[] deliverPdu(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, e.g. 5 for "13011".
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits go two to a byte with the first in the low nibble, and an odd last digit gets 0xF
        // above it: "13011" gives 0x31, 0x10, 0xF1.
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0';
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0x0F;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // 7-bit default alphabet
        byte[] timestamp = {0x62, 0x21, 0x61, 0x30, 0x00, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        // The length counts characters (septets), not bytes.
        pdu.write(text.length());
        int bits = 0;
        int buffer = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each character's 7 bits go above the bits still waiting, and whole bytes leave from
            // the bottom: for "GO", G = 0x47 fills 7 bits, O = 0x4F shifted by 7 makes 0x27C7,
            // 0xC7 is written and 0x27 remains as 6 bits.
            buffer |= (text.charAt(i) & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xFF);
                buffer >>>= 8;
                bits -= 8;
            }
        }
        // The remaining partial byte is written padded with zeros, so "GO" ends as C7 27.
        if (bits > 0) {
            pdu.write(buffer & 0xFF);
        }
        return pdu.toByteArray();
    }
}
