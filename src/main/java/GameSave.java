import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The saved state: the licence answer, the settings, the record table and the tips, kept in the
 * first record of the record store it is named after.
 */
class GameSave implements Runnable {
	private App app;
	private String storeName;

	protected byte licenseAccepted = 0;
	/**
	 * Below 1 there is no game to continue.
	 */
	protected byte gameState = -1;
	private boolean soundOn = true, vibraOn = true;
	protected String playerName = "Игрок";

	// the record table, highest score first; a set flag marks a row not yet sent
	protected String names[] = new String[5];
	protected long scores[] = new long[5];
	protected boolean unsent[] = new boolean[5];

	/**
	 * The outcome of the last send: 1 sent, with the places the site gave in places[], 2
	 * connection lost, 3 nothing to send.
	 */
	protected byte sendStatus;
	protected int places[];

	protected int tipCount = GameText.creditsText.length, tipIndex = 0;
	protected int tipShown[] = new int[tipCount];
	protected String tipText;
	protected int tipLayout[];
	// there is no tip picture, so this stays null
	protected byte tipImage[];

	public GameSave(App app, String name) {
		this.app = app;
		storeName = name;

		for (int i = 0; i < names.length; i++)
			names[i] = GameText.characterNames[i];

		// An empty store keeps the defaults above.
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(
										new ByteArrayInputStream(store.getRecord(1)));
				licenseAccepted = in.readByte();
				gameState = in.readByte();
				soundOn = in.readBoolean();
				vibraOn = in.readBoolean();
				playerName = in.readUTF();
				for (int i = 0; i < names.length; i++) {
					names[i] = in.readUTF();
					scores[i] = in.readLong();
					unsent[i] = in.readBoolean();
				}
				tipIndex = in.readInt();
				for (int i = 0; i < tipCount; i++)
					tipShown[i] = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	protected void store() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(licenseAccepted);
			out.writeByte(gameState);
			out.writeBoolean(soundOn);
			out.writeBoolean(vibraOn);
			out.writeUTF(playerName);
			for (int i = 0; i < names.length; i++) {
				out.writeUTF(names[i]);
				out.writeLong(scores[i]);
				out.writeBoolean(unsent[i]);
			}
			out.writeInt(tipIndex);
			for (int i = 0; i < tipCount; i++)
				out.writeInt(tipShown[i]);

			byte data[] = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	protected boolean isSoundOn() {
		return soundOn;
	}

	protected boolean setSoundOn(boolean on) {
		return soundOn = on;
	}

	protected boolean isVibraOn() {
		return vibraOn;
	}

	protected boolean setVibraOn(boolean on) {
		return vibraOn = on;
	}

	protected void loadTip(int index) {
		tipText = GameText.creditsText[index];
		tipLayout = GameText.creditsLayouts[index];
	}

	protected void releaseTip() {
		tipText = null;
		tipLayout = null;
		tipImage = null;
	}

	/**
	 * Sends the flagged rows to the score site on a thread of its own, then shows the outcome on
	 * the records screen.
	 */
	protected void send() {
		(new Thread(this)).start();
	}

	/**
	 * Posts one line "name<TAB>score" a flagged row; the site answers one place a line, in the
	 * same order.
	 */
	public void run() {
		HttpConnection connection = null;

		try {
			StringBuffer body = new StringBuffer();
			int count = 0;
			for (int i = 0; i < names.length; i++)
				if (unsent[i]) {
					body.append(names[i]).append('\t').append(scores[i]).append('\n');
					++count;
				}

			connection = (HttpConnection) Connector.open(app.getAppProperty("Scores-URL"));
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			OutputStream out = connection.openOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception();

			InputStream in = connection.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1)
				answer.write(c);
			in.close();

			// A missing or malformed line throws, and the send counts as lost.
			String text = new String(answer.toByteArray(), "UTF-8");
			int places[] = new int[count];
			for (int i = 0, start = 0; i < count; i++) {
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				places[i] = Integer.parseInt(text.substring(start, end).trim());
				start = end + 1;
			}

			this.places = places;
			for (int i = 0; i < unsent.length; i++)
				unsent[i] = false;
			sendStatus = 1;
			store();
		} catch (Exception e) {
			sendStatus = 2;
		}

		try {
			connection.close();
		} catch (Exception e) {}

		app.recordScreen.showDone();
	}
}
