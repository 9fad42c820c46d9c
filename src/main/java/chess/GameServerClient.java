/*
 * Talks to a game server over HTTP GET and turns each reply into values, images and text pages
 * that a caller reads through cursors and getters. Outgoing requests are built as query strings,
 * encrypted by encryptPayload with XXTEA under a random 8-character key, and that key is spliced
 * into the Base64 ciphertext. fetch clears all per-response state, reads the reply byte by byte,
 * splits it on delimiter characters and records timing statistics. In form mode, leading header
 * values and pages give the title and other captions, plus an optional description that builds an
 * LCDUI Form. serializeForm later encrypts the user's answers from that Form. Every public request
 * method goes through fetch, so the getters always describe the most recent request only.
 */
package chess;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GameServerClient
{
	/**
	 * Characters used by randomToken and kept by filterAlphabet; there are 62 of them.
	 */
	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final String SCORES_URL = "http://scores.gameserver.example/scores.aspx/u?";
	private static final String ROUTER_URL = "http://r.gameserver.example/";
	/**
	 * Shared by every instance; each constructor reseeds it with the current time.
	 */
	private static final Random random;
	/**
	 * These caps bound the fixed arrays below; fetch silently drops values, pages or images beyond
	 * them.
	 */
	private static final int MAX_VALUES = 100;
	private static final int MAX_PAGES = 30;
	private static final int MAX_IMAGES = 2;

	/**
	 * Integers from '|'-terminated fields. values[0] is the server's result code, and in form mode
	 * values[1..3] are the start indices for values, pages and images.
	 */
	private int values[] = new int[MAX_VALUES];
	private String text;
	/**
	 * Cumulative end offsets into text. Page k spans pageEnds[k-1] (or 0 for k = 0) up to
	 * pageEnds[k]; for pages "ab" and "cde", text is "abcde" and pageEnds starts {2, 5}.
	 */
	private int pageEnds[] = new int[MAX_PAGES];
	private Image images[] = new Image[MAX_IMAGES];
	private Image image;
	private int valueCount, pageCount, imageCount;
	private int valueIndex, pageIndex, imageIndex;
	/**
	 * Lower bounds for the cursors. skipValues and skipPages never move below them, and fetch
	 * resets minValue to 1 so the result code is never re-read.
	 */
	private int minValue, minPage, imageStart;

	private int result;
	private int countA, countB;
	private boolean hasItems;

	private String title;
	private String footer;
	private String extra;
	private String rawResponse;
	private String errorMessage;

	/**
	 * Timing statistics in milliseconds, updated after every fetch, including failed ones.
	 */
	public long totalTime = 0l;
	public long maxTime = 0l;
	public long avgTime = 0l;
	private long requestCount = 0l;
	private long lastTime = 0l;

	private Form form;
	private TextField textFields[];
	private ChoiceGroup choiceGroups[];
	/**
	 * True only once a form description has been fully parsed; serializeForm returns "" while it
	 * is false.
	 */
	private boolean loaded;

	private String caption;
	private String subtitle;

	// Base 64 algorithm used for decription and encription                  
	private static char BASE64_CHARS[];
	private static byte BASE64_DECODE[];

	/**
	 * Builds the standard Base64 alphabet (A-Z, a-z, 0-9, '+', '/') and a 128-entry reverse table
	 * where any non-alphabet character maps to -1.
	 */
	static
	{
		random = new Random();

		BASE64_CHARS = new char[64];
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			BASE64_CHARS[i++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			BASE64_CHARS[i++] = c;
		for (char c = '0'; c <= '9'; c++)
			BASE64_CHARS[i++] = c;
		BASE64_CHARS[i++] = '+';
		BASE64_CHARS[i++] = '/';
		BASE64_DECODE = new byte[128];
		for (i = 0; i < BASE64_DECODE.length; i++)
			BASE64_DECODE[i] = -1;
		for (i = 0; i < 64; i++)
			BASE64_DECODE[BASE64_CHARS[i]] = (byte) i;
	}

	public GameServerClient()
	{
		long seed = (new Date()).getTime();
		random.setSeed(seed);
	}

	/**
	 * Sends the fields with formMode false, so only the result code is interpreted. The return is
	 * 0 on success, -1 on a connection error or an empty reply, and otherwise the server's own
	 * code.
	 */
	public int authenticate(String id, String b, String u, String pw, String pu, int x, int y, String o)
	{
		String s = "ID=" + id + "&b=" + b + "&pu=" + pu + "&X=" + x + "&Y=" + y + "&o=" + o;
		// Credentials are added only when both the user name and the password have at least 4
		// characters.
		if ((u.length() >= 4) && (pw.length() >= 4))
			s += "&u=" + u + "&pw=" + pw;
		fetch(ROUTER_URL + "r.aspx/auth?" + encryptPayload(s), false);
		return result;
	}

	public int selectGame(String sessionID, String gameID)
	{
		String s = "SessionID=" + sessionID + "&GameID=" + gameID;
		fetch(ROUTER_URL + "router.aspx/select?" + encryptPayload(s), false);
		return result;
	}

	public int postEncoded(String url, String field, String data)
	{
		// field and data are joined with no separator before encryption.
		fetch(url + encryptPayload(field + data), true);
		return result;
	}

	public int submitScore(String id, int x, int y, String b, String u, String pw, String pl)
	{
		String s = "ID=" + id + "&X=" + x + "&Y=" + y + "&b=" + b + "&pl=" + pl;
		if ((u.length() >= 4) && (pw.length() >= 4))
			s += "&u=" + u + "&pw=" + pw;
		fetch(SCORES_URL + encryptPayload(s), true);
		return result;
	}

	/**
	 * Writes each text field's string followed by '*'. For each choice group it writes the number
	 * of selected items and then their indices, each followed by '*'. For text "bob" and a group
	 * with items 0 and 2 selected, the plaintext is "bob*2*0*2*" before encryption.
	 */
	public String serializeForm()
	{
		String s = "";
		if (loaded)
		{
			if (textFields != null)
			{
				for (int i = 0; i < textFields.length; i++)
					s = s + textFields[i].getString() + "*";
			}
			if (choiceGroups != null)
			{
				for (int i = 0; i < choiceGroups.length; i++)
				{
					int count = 0;
					String str = "";
					for (int j = 0; j < choiceGroups[i].size(); j++)
					{
						if (!choiceGroups[i].isSelected(j))
						{
							continue;
						}

						count++;
						str = str + j + "*";
					}

					s = s + count + "*" + str;
				}
			}

			s = encryptPayload(s);
		}
		return s;
	}

	public int submitPlain(String url, String field)
	{
		// Unlike the other request methods, the field is appended unencrypted.
		fetch(url + field, true);
		return result;
	}

	public boolean hasMoreValues()
	{
		if (valueCount > valueIndex)
		{
			return true;
		}

		return false;
	}

	public boolean hasMorePages()
	{
		if (pageCount > pageIndex)
		{
			return true;
		}

		return false;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * Clamps the cursor to [minValue, valueCount]; with minValue 4, valueCount 10 and cursor 5,
	 * skipValues(-3) gives max(4, 2) = 4.
	 */
	public void skipValues(int amount)
	{
		valueIndex = Math.min(Math.max(minValue, valueIndex + amount), valueCount);
	}

	public void skipPages(int amount)
	{
		pageIndex = Math.min(Math.max(minPage, pageIndex + amount), pageCount);
	}

	/**
	 * Returns 0 once the values are exhausted, which looks the same as a real 0, so callers check
	 * hasMoreValues first.
	 */
	public int nextValue()
	{
		if (valueCount > valueIndex)
		{
			return values[valueIndex++];
		}

		return 0;
	}

	/**
	 * Reads a page without moving pageIndex; an out-of-range page gives "".
	 */
	private String pageText(int page)
	{
		int begin;

		if (pageCount > page)
		{
			begin = 0;
			if (page != 0)
				begin = pageEnds[page - 1];

			return text.substring(begin, pageEnds[page]);
		}

		return "";
	}

	/**
	 * Same slicing as pageText, but it advances pageIndex past the page returned.
	 */
	public String nextPage()
	{
		int begin;

		if (pageCount > pageIndex)
		{
			begin = 0;
			if (pageIndex != 0)
				begin = pageEnds[pageIndex - 1];

			return text.substring(begin, pageEnds[pageIndex++]);
		}

		return "";
	}

	public Image nextImage()
	{
		if (imageCount > imageIndex)
		{
			return images[imageIndex++];
		}

		return null;
	}

	public long getLastTime()
	{
		return lastTime;
	}

	/**
	 * Counts from minValue, not from the current cursor, so it does not shrink as nextValue is
	 * called.
	 */
	public int remainingValues()
	{
		return valueCount - minValue;
	}

	public Image getImage()
	{
		return image;
	}

	public Form getForm()
	{
		return form;
	}

	public void clearImage()
	{
		image = null;
	}

	/**
	 * Drops the parsed form. fetch calls it before every request and again when a form description
	 * fails to parse.
	 */
	public void reset()
	{
		if (textFields != null)
		{
			for (int i = 0; i < textFields.length; i++)
				textFields[i] = null;
			textFields = null;
		}

		if (choiceGroups != null)
		{
			for (int i = 0; i < choiceGroups.length; i++)
				choiceGroups[i] = null;
			choiceGroups = null;
		}

		form = null;
		loaded = false;
	}

	public int getCountA()
	{
		return countA;
	}

	public int getCountB()
	{
		return countB;
	}

	public String getTitle()
	{
		return title;
	}

	public String getCaption()
	{
		return caption;
	}

	public String getSubtitle()
	{
		return subtitle;
	}

	public String getExtra()
	{
		return extra;
	}

	public String getFooter()
	{
		return footer;
	}

	public boolean hasItemsFlag()
	{
		return hasItems;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getRawResponse()
	{
		return rawResponse;
	}

	/**
	 * Each call first discards every result of the previous request, so data from getters or
	 * cursors must be read before the next request.
	 */
	private void fetch(String url, boolean formMode)
	{
		HttpConnection conn = null;
		InputStream input = null;
		StringBuffer buffer = new StringBuffer();
		StringBuffer raw = new StringBuffer();
		byte bytes[] = null;

		// Image references are cleared before System.gc so that their memory can be reclaimed
		// before the new download.
		for (int i = 0; i < imageCount; i++)
			images[i] = null;
		image = null;

		System.gc();

		result = 0;
		errorMessage = "";
		valueCount = pageCount = imageCount = 0;
		valueIndex = pageIndex = imageIndex = 0;
		minValue = 1;
		minPage = 0;
		imageStart = 0;
		footer = title = extra = text = "";
		reset();

		caption = "";
		subtitle = "";
		long time = System.currentTimeMillis();

		try
		{
			// Open up a connection to specified url
			conn = (HttpConnection) Connector.open(url);

			conn.setRequestMethod(HttpConnection.GET);
			input = conn.openInputStream();

			int nextByte = 0;

			// Bytes collect in buffer until a delimiter arrives. '|' ends an integer, '^' a Base64
			// image, '`' an encrypted text page and '~' a plain text page. Two delimiters in a row
			// add nothing, and bytes after the last delimiter are dropped.
			while ((nextByte = input.read()) != -1)
			{
				raw.append((char) nextByte);

				if (nextByte == '|')
				{
					if (buffer.length() > 0)
					{
						// Values beyond MAX_VALUES are discarded, but the buffer is still cleared.
						// A non-numeric field throws and ends the read through the catch below.
						if (valueCount < MAX_VALUES)
							values[valueCount++] = Integer.parseInt(buffer.toString());
						buffer.delete(0, buffer.length());
					}
				} else if (nextByte == '^')
				{
					if (buffer.length() > 0)
					{
						// The image is decoded even when MAX_IMAGES has been reached; only the
						// storage is skipped.
						bytes = decodeBase64(buffer.toString());
						buffer.delete(0, buffer.length());

						if (imageCount < MAX_IMAGES)
							images[imageCount++] = Image.createImage(bytes, 0, bytes.length);
					}
				} else if (nextByte == '`')
				{
					if (buffer.length() > 0)
					{
						if (pageCount < MAX_PAGES)
						{
							// Each page is appended to text, and its end offset marks the boundary
							// for pageText.
							text = text + decryptPayload(buffer.toString());
							pageEnds[pageCount++] = text.length();
						}
						buffer.delete(0, buffer.length());
					}
				} else if (nextByte == '~')
				{
					if (buffer.length() > 0)
					{
						if (pageCount < MAX_PAGES)
						{
							text = text + buffer.toString();
							pageEnds[pageCount++] = text.length();
						}
						buffer.delete(0, buffer.length());
					}
				} else
				{
					buffer.append((char) nextByte);
				}
			}

			buffer.delete(0, buffer.length());

			rawResponse = raw.toString();
			raw.delete(0, raw.length());
		} catch (Exception e)
		{
			result = -1;
			errorMessage = "Problem talking to server.  Please try again.";
		} finally
		{
			try
			{
				if (input != null)
				{
					input.close();
				}

				if (conn != null)
				{
					conn.close();
				}
			} catch (Exception ex) { }

			// Runs in finally, so the time taken to close the connection and any failed request
			// both count toward the averages.
			lastTime = System.currentTimeMillis() - time;

			totalTime += lastTime;
			requestCount++;
			avgTime = totalTime / requestCount;
			if ((maxTime == 0l) || (maxTime < lastTime))
			{
				maxTime = lastTime;
			}
		}

		// result is still 0 here only when no exception occurred.
		if (result == 0)
		{
			// An empty reply becomes -1. A non-zero code stops processing, and the first page, if
			// any, becomes the error message.
			result = (valueCount > 0) ? values[0] : -1;

			if (result != 0)
			{
				if (pageCount > 0)
				{
					errorMessage = pageText(0);
				}

				return;
			} else
			{
				hasItems = false;
				// Moves the cursor past the result code so that callers start at the first real
				// value.
				valueIndex = 1;
			}

			// Form mode needs at least four values. values[1..3] say where content values, pages
			// and images begin, and pages before pageIndex are header pages.
			if ((formMode) && (valueCount > 3))
			{
				String str = "";
				int page = 0;

				minValue = values[1];
				minPage = values[2];
				imageStart = values[3];
				valueIndex = minValue;
				pageIndex = minPage;
				imageIndex = imageStart;

				if ((pageIndex + imageIndex) > 0)
					hasItems = true;

				if (imageCount > 0)
					image = images[0];

				// Header pages are used in order: title, a second title part only when an image
				// arrived, caption, subtitle, footer, extra, and then the form description. Each
				// is taken only if it lies below pageIndex; with pageIndex 3 and no image, this
				// gives title, caption and subtitle.
				if ((pageCount > page) && (pageIndex > page))
					title = pageText(page++).trim();
				if ((pageCount > page) && (pageIndex > page) && (image != null))
				{
					if (title.length() > 0)
						title += "||";
					title = title + pageText(page++).trim();
				}
				if ((pageCount > page) && (pageIndex > page))
					caption = pageText(page++).trim();
				if ((pageCount > page) && (pageIndex > page))
					subtitle = pageText(page++).trim();
				if ((pageCount > page) && (pageIndex > page))
					footer = pageText(page++).trim();
				if ((pageCount > page) && (pageIndex > page))
					extra = pageText(page++).trim();
				if ((pageCount > page) && (pageIndex > page))
					str = pageText(page++).trim();

				// countA and countB are read only when the header values reach past index 5.
				if ((valueCount > 5) && (valueIndex > 5))
				{
					countA = values[4];
					countB = values[5];
				}

				// The description is a sequence of '*'-terminated tokens: form title, text field
				// count, choice group count, then one entry per item. Each entry is type and
				// label, followed either by initial text and max length, or for types 7 to 9 by
				// item count, selected index and the item texts. "Login*1*0*5*Name*bob*20*" gives
				// a Form with one unconstrained TextField.
				if (str.length() > 0)
				{
					int from = 0;
					int to = 0;

					try
					{
						to = str.indexOf('*', from);
						form = new Form(str.substring(from, to));

						from = to + 1;
						to = str.indexOf('*', from);
						int textFieldCount = Integer.parseInt(str.substring(from, to));

						from = to + 1;
						to = str.indexOf('*', from);
						int choiceGroupCount = Integer.parseInt(str.substring(from, to));
						from = to + 1;

						if (textFieldCount > 0)
							textFields = new TextField[textFieldCount];
						if (choiceGroupCount > 0)
							choiceGroups = new ChoiceGroup[choiceGroupCount];

						int textFieldIndex = 0;
						int choiceGroupIndex = 0;

						for (int i = 0; i < textFieldCount + choiceGroupCount; i++)
						{
							to = str.indexOf('*', from);
							int type = Integer.parseInt(str.substring(from, to));

							from = to + 1;
							to = str.indexOf('*', from);
							String label = str.substring(from, to);

							from = to + 1;

							// Types 7 and 8 build an exclusive choice group and type 9 a multiple
							// one; every other type is a text field.
							if ((type < 7) || (type > 9))
							{
								to = str.indexOf('*', from);
								String text = str.substring(from, to);

								from = to + 1;
								to = str.indexOf('*', from);
								int maxLength = Integer.parseInt(str.substring(from, to));

								from = to + 1;

								int constraints = 0;

								switch (type)
								{
									case 1: // email address
										constraints = TextField.EMAILADDR;
										break;
									case 2: // numeric
										constraints = TextField.NUMERIC;
										break;
									case 3: // phone number
										constraints = TextField.PHONENUMBER;
										break;
									case 4: // url
										constraints = TextField.URL;
										break;
									// Type 5 and any unlisted type keep constraints 0, which is
									// TextField.ANY.
									case 5: // none
									default:
										break;
									case 6: // password
										constraints = TextField.PASSWORD;
										break;
								}

								textFields[textFieldIndex] = new TextField(label, text, maxLength, constraints);
								form.append(textFields[textFieldIndex]);
								textFieldIndex++;
							} else
							{
								int choiceGroupType = Choice.EXCLUSIVE;

								if (type == 9)
								{
									choiceGroupType = Choice.MULTIPLE;
								}

								to = str.indexOf('*', from);
								int itemCount = Integer.parseInt(str.substring(from, to));

								from = to + 1;
								to = str.indexOf('*', from);
								int selectedIndex = Integer.parseInt(str.substring(from, to));

								from = to + 1;

								choiceGroups[choiceGroupIndex] = new ChoiceGroup(label, choiceGroupType);
								for (int j = 0; j < itemCount; j++)
								{
									to = str.indexOf('*', from);
									String itemText = str.substring(from, to);
									from = to + 1;
									choiceGroups[choiceGroupIndex].append(itemText, null);
								}
								choiceGroups[choiceGroupIndex].setSelectedIndex(selectedIndex, true);
								form.append(choiceGroups[choiceGroupIndex]);
								choiceGroupIndex++;
							}
						}
						loaded = true;
					} catch (Exception e)
					{
						reset();
					}
				}
			}
		}
	}

	/**
	 * len64 is the number of significant output characters and the rest is '=' padding. For 4
	 * input bytes, len64 = (16+2)/3 = 6 and out has 8 characters, so the last group ends "==".
	 */
	private static String encodeBase64(byte data[])
	{
		int len = data.length;
		int len64 = ((len * 4) + 2) / 3; // output length without padding
		char out[] = new char[((len + 2) / 3) * 4]; // output length including
		// padding
		int i = 0;
		int si = 0;
		int b0, b1, b2;
		int p0, p1, p2, p3;

		while (si < len)
		{
			b0 = data[si++] & 0xff;
			b1 = (si < len) ? data[si++] & 0xff : 0;
			b2 = (si < len) ? data[si++] & 0xff : 0;
			p0 = b0 >>> 2;
			p1 = ((b0 & 0x03) << 4) | (b1 >>> 4);
			p2 = ((b1 & 0x0f) << 2) | (b2 >>> 6);
			p3 = b2 & 0x3f;
			out[i++] = BASE64_CHARS[p0];
			out[i++] = BASE64_CHARS[p1];
			out[i] = (i < len64) ? BASE64_CHARS[p2] : '=';
			i++;
			out[i] = (i < len64) ? BASE64_CHARS[p3] : '=';
			i++;
		}
		return new String(out);
	}

	/**
	 * Trailing '=' characters are stripped first, and the output holds len*3/4 bytes. "QQ=="
	 * becomes 2 characters and so 1 byte. Missing third or fourth characters in a group are read
	 * as 'A', which is zero.
	 */
	private static byte[] decodeBase64(String in)
	{
		int len = in.length();
		while (len > 0 && in.charAt(len - 1) == '=')
		{
			len--;
		}
		int len64 = len * 3 / 4;
		byte out[] = new byte[len64];
		int di = 0;
		int si = 0;
		char a, b, c, d;
		int p0, p1, p2;

		while (si < len)
		{
			a = in.charAt(si++);
			b = in.charAt(si++);
			c = (si < len) ? in.charAt(si++) : 'A';
			d = (si < len) ? in.charAt(si++) : 'A';
			p0 = BASE64_DECODE[a];
			p1 = BASE64_DECODE[b];
			p2 = BASE64_DECODE[c];
			p0 = (p0 << 2) | (p1 >>> 4);
			p1 = ((p1 & 0x0f) << 4) | (p2 >>> 2);
			p2 = ((p2 & 0x03) << 6) | BASE64_DECODE[d];
			out[di++] = (byte) p0;
			if (di < len64)
				out[di++] = (byte) p1;
			if (di < len64)
				out[di++] = (byte) p2;
		}
		return out;
	}

	// XXTEA ENCRIPTION ========================================================
	private String xxteaEncrypt(String plain, String key)
	{
		int[] v = stringToInts(plain);
		int[] k = keyToInts(key);
		int n = v.length;

		if (n == 0)
			return "";
		else if (n == 1)
		{
			int tempv[] = new int[2];
			tempv[0] = v[0];
			tempv[1] = 0;
			v = tempv;
			n++;
		}

		int z = v[n - 1];
		int y = v[0];
		int q;
		int delta = 0x9e3779b9;
		int mx = 0;
		int e = 0;
		int sum = 0;
		int p = 0;

		// The round count shrinks as the block grows: n = 2 gives 32 rounds and n = 10 gives 11.
		q = 6 + (52 / n);
		while (q-- > 0)
		{
			sum = sum + delta;
			e = (sum >>> 2) & 3;
			for (p = 0; p < n - 1; p++)
			{
				y = v[p + 1];
				mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
				z = v[p] += mx;
			}

			y = v[0];
			// After the inner loop p equals n-1, so the last word uses that position in its key
			// selection.
			mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
			z = v[n - 1] += mx;
		}

		return encodeBase64(intsToBytes(v));
	}

	// XXTEA DECRYPTION
	private String xxteaDecrypt(byte[] bytes, String key)
	{
		int[] v = bytesToInts(bytes);
		int[] k = keyToInts(key);
		int n = v.length;

		if (n == 0)
			return "";

		int z = v[n - 1];
		int y = v[0];
		int q;
		int delta = 0x9e3779b9;
		int sum = 0;
		int mx = 0;
		int e = 0;
		int p = 0;

		q = 6 + (52 / n);
		for (sum = delta * q; sum != 0; sum -= delta)
		{
			e = (sum >>> 2) & 3;
			for (p = n - 1; p > 0; p--)
			{
				z = v[p - 1];
				mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
				y = v[p] -= mx;
			}

			z = v[n - 1];
			mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
			y = v[0] -= mx;
		}

		byte result[] = intsToBytes(v);
		String str = "";
		// Dropping zero bytes removes the NUL padding added by stringToInts and the extra zero
		// word, as well as any zero byte in the real text.
		for (int i = 0; i < result.length; i++)
		{
			if (result[i] != 0)
				str = str + (char) result[i];
		}

		return str;
	}

	private int[] stringToInts(String str)
	{
		// The string is padded with NULs to a multiple of 4; "abcde" becomes 2 ints, the second
		// holding 'e' and three NULs.
		int s[] = new int[(str.length() + 3) / 4];
		int i;
		int n = s.length;
		int p = 0;
		int blanks = (4 * n) - str.length();

		for (int j = 0; j < blanks; j++)
			str = str + '\0';
		for (i = 0; i < n; i++, p += 4)
			s[i] = str.charAt(p) + (str.charAt(p + 1) << 8) + (str.charAt(p + 2) << 16) + (str.charAt(p + 3) << 24);
		return s;
	}

	private byte[] intsToBytes(int[] ints)
	{
		int i = 0, j = 0, n = ints.length;
		byte bytes[] = new byte[4 * n];

		for (i = 0; i < n; i++, j += 4)
		{
			// Little-endian order, the inverse of bytesToInts and stringToInts.
			bytes[j] = (byte) (ints[i] & 0xFF);
			bytes[j + 1] = (byte) ((ints[i] >> 8) & 0xFF);
			bytes[j + 2] = (byte) ((ints[i] >> 16) & 0xFF);
			bytes[j + 3] = (byte) ((ints[i] >> 24) & 0xFF);
		}

		return bytes;
	}

	private int[] bytesToInts(byte bytes[])
	{
		// Indexing reads four bytes per int, so the input length must be a multiple of 4.
		int ints[] = new int[(bytes.length + 3) / 4];
		int i = 0, j = 0, n = ints.length;

		for (i = 0; i < n; i++, j += 4)
			ints[i] = (bytes[j] & 0xFF) + ((bytes[j + 1] & 0xFF) << 8) + ((bytes[j + 2] & 0xFF) << 16) + ((bytes[j + 3] & 0xFF) << 24);

		return ints;
	}

	private int[] keyToInts(String key)
	{
		int i = 0, p = 0;
		int k[] = new int[4];
		// The key is padded with spaces to 16 characters and packed 4 characters per word; with
		// the 8-character tokens used here, words 2 and 3 are all spaces.
		int blanks = 16 - key.length();

		for (int j = 0; j < blanks; j++)
			key = key + " ";

		for (i = 0; p < key.length(); p += 4)
			k[i++] = packFourChars(key.substring(p, p + 4));

		return k;
	}

	private int packFourChars(String str)
	{
		return str.charAt(0) + (str.charAt(1) << 8) + (str.charAt(2) << 16) + (str.charAt(3) << 24);
	}

	// CUSTOM ENCRYPTION =======================================================
	public String filterAlphabet(String str)
	{
		String newStr = "";
		int l = str.length();
		int i = 0;

		while (i < l)
		{
			if (ALPHABET.indexOf(str.charAt(i)) >= 0)
				newStr += str.charAt(i);
			i++;
		}

		return newStr;
	}

	/**
	 * Eight characters are drawn from ALPHABET with the shared Random.
	 */
	private String randomToken()
	{
		String str = "";
		int i = 0;
		int l = ALPHABET.length();

		for (i = 0; i < 8; i++)
			str = str + ALPHABET.charAt(Math.abs(random.nextInt()) % l);

		return str;
	}

	/**
	 * With token "abcdefgh" and ciphertext "XYZW==", the output is
	 * "ab"+"ef"+"XYZW"+"gh"+"cd"+"==". The key chunks are thus placed around the ciphertext body,
	 * and the padding stays at the end; n caps the padding scan at 50 characters.
	 */
	private String encryptPayload(String in)
	{
		String token = randomToken();
		String str = xxteaEncrypt(in, token);
		int i = str.length() - 1;
		int n = 50;

		while ((n-- > 0) && (i >= 0) && (str.charAt(i) == '='))
			i--;
		return token.substring(0, 2) + token.substring(4, 6) + str.substring(0, i + 1) +
				token.substring(6, 8) + token.substring(2, 4) + str.substring(i + 1, str.length());
	}

	/**
	 * i is the last character before any '=' padding. The four key chunks are read from the first
	 * four characters and from the four just before i; for "abefXYZWghcd==", i is 11 and the key
	 * rebuilds as "abcdefgh" with payload "XYZW==".
	 */
	private String decryptPayload(String in)
	{
		int i = in.length() - 1;
		int l = in.length();
		int n = 50;

		while ((n-- > 0) && (i >= 0) && (in.charAt(i) == '='))
			i--;
		String token = in.substring(0, 2) + in.substring(i - 1, i + 1) + in.substring(2, 4) + in.substring(i - 3, i - 1);
		String payload = in.substring(4, i - 3) + in.substring(i + 1, l);
		return xxteaDecrypt(decodeBase64(payload), token);
	}
}
