package pl.alnedex.mobile2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.alnedex.mobile2.activities.QrRegistration;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;

/**
 * The program's start (README "How the program starts"): the app on a new phone (see Phone),
 * launched as the launcher does, registered by QR through its screens, then the PIN login to the
 * home screen; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        try {
            // the user allows the camera and drawing over other apps when the app asks
            QrRegistration.phoneCamera(phone.context);
            System.out.println("== a new phone: the launcher starts the app");
            phone.launch();
            follow(phone);
            System.out.println("== registration by QR: terms, login and profile name, the QR code before the camera, the PIN twice");
            RegisterDeviceActivity registration = (RegisterDeviceActivity) phone.screen;
            QrRegistration.register(registration, Phone.QR, "jkowalski", "Mój bank", Phone.PIN);
            registration.findViewById(R.id.register_wynik_button).performClick();
            follow(phone);
            System.out.println("== the PIN typed on the login screen's dialer");
            phone.typePin(Phone.PIN);
            follow(phone);
        } finally {
            phone.stop();
        }
    }

    /** Prints the screen in front, then each screen it leads to. */
    private static void follow(Phone phone) throws Exception {
        System.out.println(phone.show());
        while (phone.next() != null) {
            System.out.println(phone.show());
        }
    }
}
