/*
 * Stand-in for the game server (scanwords.aspx) that DBUtil.postLocation and DBUtil.downloadFile talk to.
 * The real server cannot be had; this plain one serves the same protocol over HTTP on 127.0.0.1 (ephemeral
 * port) from its own data file (stubs/server/data.txt): folder and grid lists, zips of .bin grids in the format
 * DBUtil.readScanFromFile reads (clues encrypted with the fixed key), results and ranks, player names,
 * statistics and messages. Every purchase check answers "not bought" and every SMS key is refused.
 * The app reaches it by setting DBUtil.mDownloadURL to the URL start() returns.
 */
package com.obnevo.scanwords.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {
	/** The fixed key and IV the client uses (DBUtil.encrypt, Game.IV). */
	static final String KEY = "<ENCRYPTION_KEY>";
	static final byte[] IV = { 0x21, 0x43, 0x65, (byte) 0x87, 0x09, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE, 0x13, 0x57,
			(byte) 0x9B, (byte) 0xDF, 0x02, 0x46, (byte) 0x8A, (byte) 0xCE };
	static final Charset CP1251 = Charset.forName("windows-1251");

	static class Folder { int id, version; String key, name, desc; List<Grid> grids = new ArrayList<>(); }
	static class Grid { int id, type, cols, rows; boolean free; Folder folder; String name, author; List<String[]> words = new ArrayList<>(); }
	static class Player { String device, name; int points, solved, prevRank; }

	final Map<Integer, Folder> folders = new LinkedHashMap<>();
	final Map<Integer, Grid> grids = new HashMap<>();
	final List<String[]> messages = new ArrayList<>(); // id, type, text
	final Map<String, Player> players = new LinkedHashMap<>(); // by device
	final Map<Integer, Map<String, long[]>> results = new HashMap<>(); // grid -> device -> {time, points}
	/** Every request received, as its decoded query (b=... or r=... first), in order. */
	public final List<String> requests = new ArrayList<>();
	private HttpServer http;

	/** Reads the data file: one record a line, fields split by '^' (see the file's head). */
	public GameServer(File data) throws IOException {
		Grid g = null;
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\^", -1);
			switch (f[0]) {
			case "F": {
				Folder d = new Folder();
				d.id = Integer.parseInt(f[1]); d.version = Integer.parseInt(f[2]); d.key = f[3]; d.name = f[4]; d.desc = f[5];
				folders.put(d.id, d);
				break;
			}
			case "G":
				g = new Grid();
				g.id = Integer.parseInt(f[1]); g.folder = folders.get(Integer.parseInt(f[2])); g.type = Integer.parseInt(f[3]);
				g.cols = Integer.parseInt(f[4]); g.rows = Integer.parseInt(f[5]); g.free = "1".equals(f[6]); g.name = f[7]; g.author = f[8];
				g.folder.grids.add(g);
				grids.put(g.id, g);
				break;
			case "W": g.words.add(f); break;
			case "M": messages.add(new String[] { f[1], f[2], f[3] }); break;
			case "P": player(f[1]).name = f[2]; break;
			case "R": result(Integer.parseInt(f[1]), f[2], Long.parseLong(f[3])); break;
			}
		}
	}

	/** Starts serving; returns the URL to put in DBUtil.mDownloadURL. */
	public String start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/scanwords.aspx", this::handle);
		http.start();
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/scanwords.aspx?";
	}

	public void stop() { if (http != null) http.stop(0); http = null; }

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
		}
		// Base64 has no spaces: a '+' sent unencoded (the folder download) arrives as a space
		String k = q.containsKey("k") ? decrypt(q.get("k").replace(' ', '+')) : null;
		String reply;
		byte[] zip = null;
		synchronized (this) {
			requests.add(raw == null ? "" : URLDecoder.decode(raw, "UTF-8"));
			String b = q.getOrDefault("b", "");
			if ("f".equals(q.get("r"))) reply = publish(k);
			else if ("p".equals(q.get("r"))) reply = k == null ? null : "" + rank(players.get(k));
			else if (b.equals("dm") || b.equals("dmb")) { zip = download(b, q, k); reply = null; }
			else reply = answer(b, k, q);
		}
		byte[] body = zip != null ? zip : reply != null ? reply.getBytes(StandardCharsets.UTF_8) : "error".getBytes();
		ex.getResponseHeaders().set("Content-Type", zip != null ? "application/zip" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(zip != null || reply != null ? 200 : 404, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	private String answer(String b, String k, Map<String, String> q) {
		if (k == null) return null;
		String[] a = k.split("[,;]");
		switch (b) {
		case "lmm": { // folders: parent^id^name^version^desc[^E(key|price|purchased)^icon]^points
			StringBuilder s = new StringBuilder();
			for (Folder f : folders.values()) {
				int points = 0;
				for (Grid g : f.grids) { long[] r = results.getOrDefault(g.id, Map.of()).get(a[0]); if (r != null) points += r[1]; }
				s.append("-1^").append(f.id).append('^').append(f.name).append('^').append(f.version).append('^').append(f.desc).append('^');
				if (!f.key.isEmpty()) s.append(encrypt(f.key + "|0|no")).append('^').append(f.key);
				else s.append('^');
				s.append('^').append(points).append(';');
			}
			return s.toString();
		}
		case "gms": { // grids of a folder: id,name,cols,rows,rate,flag (0 = blocked)
			Folder f = folders.get(Integer.parseInt(a[0]));
			if (f == null) return "";
			StringBuilder s = new StringBuilder();
			for (Grid g : f.grids)
				s.append(String.format(Locale.US, "%d,%s,%d,%d,%.2f,%d\r\n", g.id, g.name, g.cols, g.rows, rate(g.id, a[1]), g.free ? 1 : 0));
			return s.toString();
		}
		case "cb": return "no"; // purchase check: never bought
		case "sms": return "-1"; // SMS keys are always refused
		case "dmba": return "ok";
		case "updids": return "ok";
		case "mms": { // messages newer than the client's last: id^text^type|...
			int last = Integer.parseInt(a[0]);
			StringBuilder s = new StringBuilder();
			for (String[] m : messages)
				if (Integer.parseInt(m[0]) > last) s.append(s.length() > 0 ? "|" : "").append(m[0]).append('^').append(m[2]).append('^').append(m[1]);
			return s.toString();
		}
		case "streg": { // a name taken by another device is refused with -1
			String name = k.substring(k.indexOf(',') + 1);
			for (Player p : players.values())
				if (name.equalsIgnoreCase(p.name) && !p.device.equals(a[0])) return "-1";
			player(a[0]).name = name;
			return "ok";
		}
		case "stt": { // top ten: name,rank,prevRank,points,0,solved|...^mine
			List<Player> top = ranking();
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < top.size() && i < 10; i++) s.append(i > 0 ? "|" : "").append(row(top.get(i)));
			Player me = players.get(a[0]);
			if (me != null) s.append('^').append(row(me));
			return s.toString();
		}
		}
		return null;
	}

	/** r=f: k = "device;time;grid;". Keeps the best time; points once per grid. */
	private String publish(String k) {
		if (k == null) return null;
		String[] a = k.split(";");
		int grid = Integer.parseInt(a[2]);
		long[] r = result(grid, a[0], Long.parseLong(a[1]));
		Player p = players.get(a[0]);
		int place = 1;
		for (long[] o : results.get(grid).values()) if (o[0] < r[0]) place++;
		return String.format(Locale.US, "%.2f,%d,%d,%d,%d", rate(grid, a[0]), r[1], place, rank(p), p.points);
	}

	private long[] result(int grid, String device, long time) {
		Map<String, long[]> m = results.computeIfAbsent(grid, x -> new HashMap<>());
		long[] r = m.get(device);
		if (r != null) { r[0] = Math.min(r[0], time); return r; }
		r = new long[] { time, 0 };
		m.put(device, r);
		r[1] = Math.round(100 * rate(grid, device));
		List<Player> before = ranking();
		for (int i = 0; i < before.size(); i++) before.get(i).prevRank = i + 1;
		Player p = player(device);
		p.points += r[1];
		p.solved++;
		return r;
	}

	/** Share of this grid's solvers that were not faster: 1 for the best time. */
	private float rate(int grid, String device) {
		Map<String, long[]> m = results.getOrDefault(grid, Map.of());
		long[] r = m.get(device);
		if (r == null) return 0;
		int slower = 0;
		for (long[] o : m.values()) if (o[0] >= r[0]) slower++;
		return (float) slower / m.size();
	}

	private Player player(String device) {
		return players.computeIfAbsent(device, d -> { Player p = new Player(); p.device = d; p.name = ""; return p; });
	}

	/** Players with a published result, best first. */
	private List<Player> ranking() {
		List<Player> l = new ArrayList<>();
		for (Player p : players.values()) if (p.solved > 0) l.add(p);
		l.sort((x, y) -> y.points - x.points);
		return l;
	}

	private int rank(Player p) { return ranking().indexOf(p) + 1; }

	private String row(Player p) {
		int r = rank(p);
		return p.name + "," + r + "," + (p.prevRank == 0 ? r : p.prevRank) + "," + p.points + ",0," + p.solved;
	}

	/** dm: one grid (id>0) or a folder's free grids (id=0); dmb: a bought folder (needs a store order id). */
	private byte[] download(String b, Map<String, String> q, String k) {
		List<Grid> list = new ArrayList<>();
		if (b.equals("dm")) {
			int id = Integer.parseInt(q.getOrDefault("id", "0"));
			Folder f = folders.get(Integer.parseInt(q.getOrDefault("fid", "0")));
			if (f == null) return null;
			for (Grid g : f.grids)
				if (g.free && (id == g.id || (id == 0 && k != null))) list.add(g);
		} else {
			if (k == null) return null;
			String[] a = k.split(";"); // device;product;order;folder;
			Folder f = folders.get(Integer.parseInt(a[3]));
			if (f == null || "no".equals(a[2]) || !f.key.equals(a[1])) return null; // owned: never, here
			list.addAll(f.grids);
		}
		if (list.isEmpty()) return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(bos)) {
				for (Grid g : list) {
					z.putNextEntry(new ZipEntry(g.id + ".bin"));
					z.write(bin(g));
					z.closeEntry();
				}
			}
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** A grid as DBUtil.readScanFromFile reads it: little-endian ints, cp1251 lines, a 0 byte after each. */
	private byte[] bin(Grid g) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int32(o, Integer.MAX_VALUE);
		o.write(g.type);
		int32(o, g.id);
		o.write(g.cols);
		o.write(g.rows);
		int32(o, g.words.size());
		for (int c : new int[] { 0xFFFFFF, 0xC0D0E0, 0xFFFF80, 0x809FFF }) int32(o, c);
		o.write((g.name + "\n" + g.author + "\n" + g.folder.id + "\n").getBytes(CP1251));
		o.write(0);
		for (String[] w : g.words) { // W^x^y^dir^hx^hy^word^clue
			for (int i = 1; i <= 5; i++) o.write(Integer.parseInt(w[i]));
			o.write(1); o.write(1); // clue box 1x1
			o.write((w[6] + "\n").getBytes(CP1251)); o.write(0);
			o.write((encrypt(w[7]) + "\n").getBytes(CP1251)); o.write(0);
			o.write(new byte[] { 0, 0, 0, 0 }); // no picture
			o.write('\n'); o.write(0);
			if (g.type == 2) o.write(0);
		}
		o.write(0); // no advert
		return o.toByteArray();
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24);
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY.getBytes(CP1251), "AES"), new IvParameterSpec(IV));
		return c;
	}

	static String encrypt(String s) {
		try { return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(s.getBytes(StandardCharsets.UTF_8))); }
		catch (Exception e) { throw new IllegalStateException(e); }
	}

	static String decrypt(String s) {
		try { return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8); }
		catch (Exception e) { return null; }
	}
}
