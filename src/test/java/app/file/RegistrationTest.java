package app.file;

import static org.junit.Assert.*;

import ach.OkBox;
import ach.Strings;
import ach.TestViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.lang.reflect.Field;

import org.junit.Test;

/** The registration dialog refuses an invalid number; the copy stays unregistered. */
public class RegistrationTest {

	private static void enter(OkBox box, String name, String number) throws Exception {
		for (String[] f : new String[][] {{"userNameField", name}, {"regNumField", number}}) {
			// setAccessible reaches the dialog's text fields even if they are not public.
			Field field = OkBox.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			((TextField) field.get(box)).setText(f[1]);
		}
	}

	private static boolean shows(Container c, String text) {
		for (Component child : c.getComponents())
			if (child instanceof Label && ((Label) child).getText().equals(text)
					|| child instanceof Container && shows((Container) child, text))
				return true;
		return false;
	}

	private static void refuses(String name, String number, String message) throws Exception {
		// Close any box left open so that currentOkBox refers to the new registration box.
		if (OkBox.currentOkBox != null)
			OkBox.currentOkBox.cleanUp();
		pr.showRegInfo(null);
		OkBox box = OkBox.currentOkBox;
		assertEquals(Strings.regInfoTitle, box.getTitle());
		enter(box, name, number);
		// as the OK button does; the alert is modal, so it is left to its own thread
		new Thread(box::cleanUp).start();
		// Wait until another box, the alert, has replaced the registration box and is on screen.
		while (OkBox.currentOkBox == box || OkBox.currentOkBox == null || !OkBox.currentOkBox.isShowing())
			Thread.sleep(50);
		assertTrue(message, shows(OkBox.currentOkBox, message));
		OkBox.currentOkBox.cleanUp();
		// After a refusal the copy must still report itself as unregistered.
		assertFalse(pr.checkReg());
		assertEquals(0, pr.reg(null));
	}

	@Test(timeout = 30000)
	public void anInvalidNumberIsRefused() throws Exception {
		TestViewer.start();
		refuses("Erika Muster", "12345", Strings.regNumText + " " + Strings.invalidRegNumText);
	}

	@Test(timeout = 30000)
	public void aBoxBuiltOnTheEventThreadWhileTheRegistrationBoxIsOpenDoesNotFreezeIt() throws Exception {
		TestViewer.start();
		if (OkBox.currentOkBox != null)
			OkBox.currentOkBox.cleanUp();
		pr.showRegInfo(null); // non-modal: it stays open
		OkBox registration = OkBox.currentOkBox;
		OkBox[] box = new OkBox[1];
		// Builds a box on the event thread while the registration box is open.
		EventQueue.invokeLater(() -> box[0] = new OkBox(new Frame(), "Text", ""));
		// Waits at most 3 seconds. The result recorded in built is whether the box appeared before
		// the registration box was closed.
		for (int i = 0; i < 30 && box[0] == null; i++)
			Thread.sleep(100);
		boolean built = box[0] != null;
		registration.cleanUp(); // frees an event thread that waits for it
		// Wait for the box in any case so it can be cleaned up before the assertion.
		while (box[0] == null)
			Thread.sleep(50);
		box[0].cleanUp();
		assertTrue(built);
	}
}
