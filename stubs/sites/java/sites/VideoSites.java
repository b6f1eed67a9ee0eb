/*
 * Stand-in for the four video sites (YouTube, Dailymotion, Google video search, Metacafe); it is
 * not part of the app. One HTTP server on 127.0.0.1, used as the HTTP proxy: each request comes
 * with an absolute URI whose host picks the site. Search pages, video pages, YouTube's
 * get_video_info, thumbnails and media are made from catalogue.tsv and media/ beside this folder.
 *
 * Run by hand from the project root: java stubs/sites/java/sites/VideoSites.java PORT
 */
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public final class VideoSites implements HttpHandler {
	/** Results on one search page, for every site. */
	static final int PAGE_SIZE = 2;

	private static VideoSites running;

	private final File dir;
	private final List<String[]> catalogue = new ArrayList<String[]>();

	/** One catalogue line: site, id, title, author, duration, views, date, thumbnail. */
	private static final int SITE = 0, ID = 1, TITLE = 2, AUTHOR = 3, DURATION = 4, VIEWS = 5,
			DATE = 6, THUMB = 7;

	VideoSites(File dir) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(new File(dir, "catalogue.tsv").toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && line.trim().length() > 0)
				catalogue.add(line.split("\t"));
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(System.getProperty("sites.dir", "stubs/sites")));
		System.out.println("Video sites stand-in on 127.0.0.1:" + args[0]);
	}

	/** Starts the server once per JVM, on the port and folder that the test JVM is given. */
	public static synchronized void ensureStarted() throws IOException {
		if (running == null)
			running = start(Integer.getInteger("http.proxyPort"), new File(System.getProperty("sites.dir")));
	}

	private static VideoSites start(int port, File dir) throws IOException {
		VideoSites sites = new VideoSites(dir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", sites);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return sites;
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = String.valueOf(uri.getHost());
			String path = uri.getPath();
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			// Any host is answered from the local media folder for a path under /media/ or
			// /thumbs/, and only the last path segment names the file, so /thumbs/a/x.png and
			// /media/x.png give the same file; the real sites serve their own files.
			if (path.startsWith("/media/") || path.startsWith("/thumbs/")) {
				sendFile(exchange, new File(new File(dir, "media"), path.substring(path.lastIndexOf('/') + 1)));
			} else if (host.endsWith("youtube.com")) {
				youtube(exchange, path, query);
			} else if (host.endsWith("dailymotion.com")) {
				dailymotion(exchange, path);
			} else if (host.endsWith("google.com")) {
				google(exchange, path, query);
			} else if (host.endsWith("metacafe.com")) {
				metacafe(exchange, path);
			} else {
				send(exchange, 404, "text/plain", "No such site: " + host);
			}
		} finally {
			exchange.close();
		}
	}

	// ---- the sites ----

	private void youtube(HttpExchange exchange, String path, String query) throws IOException {
		if (path.equals("/results")) {
			StringBuilder page = new StringBuilder("<html><body><div id=\"content\"><ol id=\"search-results\" class=\"result-list\">\n");
			for (String[] v : results("youtube", param(query, "search_query"), intParam(query, "page", 1))) {
				page.append("<li class=\"yt-lockup2 yt-lockup2-video context-data-item clearfix\" data-context-item-views=\"")
					.append(v[VIEWS]).append(" views\">\n")
					.append("<a href=\"/watch?v=").append(v[ID]).append("\" class=\"yt-thumb\"><img src=\"//i.ytimg.com/thumbs/")
					.append(v[THUMB]).append("\" width=\"120\"></a><span class=\"video-time\">").append(v[DURATION]).append("</span>\n")
					.append("<h3><a href=\"/watch?v=").append(v[ID]).append("\" class=\"yt-uix-tile-link\" title=\"")
					.append(html(v[TITLE])).append("\">").append(html(v[TITLE])).append("</a></h3>\n")
					.append("<div class=\"yt-lockup2-description\">by <span dir=\"ltr\">").append(html(v[AUTHOR]))
					.append("</span></div>\n<p class=\"yt-lockup2-meta\"><span class=\"metadata-separator\">|</span> ")
					.append(v[DATE]).append(" <span class=\"metadata-separator\">|</span> ").append(v[VIEWS]).append(" views</p>\n</li>\n");
			}
			page.append("</ol></div></body></html>\n");
			send(exchange, 200, "text/html", page.toString());
		} else if (path.equals("/watch")) {
			videoPage(exchange, find("youtube", param(query, "v")), null);
		} else if (path.equals("/get_video_info")) {
			String[] v = find("youtube", param(query, "video_id"));
			if (v == null) {
				send(exchange, 200, "application/x-www-form-urlencoded", "status=fail&reason=" + form("Invalid video id"));
				return;
			}
			String streams = stream(v, 5, "clip5.flv", "video/x-flv") + "," + stream(v, 18, "clip18.mp4", "video/mp4")
					+ "," + stream(v, 34, "clip34.flv", "video/x-flv");
			send(exchange, 200, "application/x-www-form-urlencoded", "status=ok&video_id=" + v[ID] + "&title="
					+ form(v[TITLE]) + "&url_encoded_fmt_stream_map=" + form(streams));
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private static String stream(String[] v, int itag, String file, String type) throws UnsupportedEncodingException {
		return "itag=" + itag + "&url=" + form("http://www.youtube.com/media/" + file + "?id=" + v[ID] + "&itag=" + itag)
				+ "&type=" + form(type);
	}

	private void dailymotion(HttpExchange exchange, String path) throws IOException {
		String searchPrefix = "/en/relevance/search/";
		if (path.startsWith(searchPrefix)) {
			String[] parts = path.substring(searchPrefix.length()).split("/");
			int pageNumber = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
			StringBuilder page = new StringBuilder("<html><body><div class=\"dmpi_list\">\n");
			for (String[] v : results("dailymotion", parts[0], pageNumber)) {
				page.append("<div class=\"dmpi_video_item dmpi_video_listitem\">\n")
					.append("<a href=\"/video/").append(v[ID]).append("\" class=\"dmpi_video_preview\"><img data-src=\"http://www.dailymotion.com/thumbs/")
					.append(v[THUMB]).append("\" src=\"/images/blank.gif\"><span class=\"duration\">").append(v[DURATION]).append("</span></a>\n")
					.append("<a class=\"dmpi_video_title\" href=\"/video/").append(v[ID]).append("\" >").append(html(v[TITLE])).append("</a>\n")
					.append("<div class=\"dmpi_video_description foreground\"><div>").append(html(v[AUTHOR])).append("</div></div>\n")
					.append("<span class=\"video_views_value\">").append(v[VIEWS]).append("</span> views, <span class=\"dmco_date\">")
					.append(v[DATE]).append("</span>\n</div>\n");
			}
			page.append("</div></body></html>\n");
			send(exchange, 200, "text/html", page.toString());
		} else if (path.startsWith("/video/")) {
			String[] v = find("dailymotion", path.substring("/video/".length()));
			videoPage(exchange, v, v == null ? null : "http://www.dailymotion.com/media/clip18.mp4?id=" + v[ID] + "&amp;auth=1");
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private void google(HttpExchange exchange, String path, String query) throws IOException {
		if (path.equals("/search")) {
			// the results link to video.google.com; start is the offset of the first result, in tens
			// (one stand-in page each), and num, when given, is the most results to send
			int pageNumber = intParam(query, "start", 0) / 10 + 1;
			List<String[]> found = results("google", param(query, "q"), pageNumber);
			StringBuilder page = new StringBuilder("<html><body><div id=\"ires\"><ol>\n");
			for (String[] v : found.subList(0, Math.min(found.size(), intParam(query, "num", PAGE_SIZE)))) {
				String link = "http://video.google.com/videoplay?docid=" + v[ID];
				page.append("<li class=\"g videobox\" style=\"position:relative\"><table><tr><td><a href=\"").append(link)
					.append("\"><img src=\"http://www.google.com/thumbs/").append(v[THUMB]).append("\" width=116></a></td>\n")
					.append("<td><h3 class=\"r\"><a href=\"").append(link).append("\" title=\"").append(html(v[TITLE])).append("\">")
					.append(html(v[TITLE])).append("</a></h3>\n<div class=\"s\"><span class=nobr>").append(v[DATE])
					.append("</span> - <span class=nobr>").append(v[DURATION]).append("</span> <br>").append(html(v[AUTHOR]))
					.append("<br></div></td></tr></table></li>\n");
			}
			page.append("</ol></div></body></html>\n");
			send(exchange, 200, "text/html", page.toString());
		} else if (path.equals("/videoplay")) {
			String[] v = find("google", param(query, "docid"));
			videoPage(exchange, v, v == null ? null : "http://video.google.com/media/clip18.mp4?docid=" + v[ID] + "&amp;auth=1");
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private void metacafe(HttpExchange exchange, String path) throws IOException {
		String[] parts = path.split("/");
		if (path.startsWith("/topics/") && parts.length > 2) {
			int pageNumber = parts.length > 3 && parts[3].startsWith("page-") ? Integer.parseInt(parts[3].substring(5)) : 1;
			StringBuilder page = new StringBuilder("<html><body><ul id=\"Catalog\">\n");
			for (String[] v : results("metacafe", parts[2], pageNumber)) {
				String link = "/watch/" + v[ID] + "/" + v[TITLE].toLowerCase(Locale.ROOT).replace(' ', '_') + "/";
				page.append("<li id=\"i1_").append(v[ID]).append("\" class=\"catalogItem\"><a href=\"").append(link)
					.append("\" class=\"ItemThumb\"><img src=\"http://www.metacafe.com/thumbs/").append(v[THUMB])
					.append("\" alt=\"\"><span>").append(v[DURATION]).append("</span></a>\n<h3><a href=\"").append(link)
					.append("\" title=\"").append(html(v[TITLE])).append("\">").append(html(v[TITLE])).append("</a></h3>\n")
					.append("<p class=\"ItemInfo\">").append(html(v[AUTHOR])).append("</p>\n<p class=\"ItemStats\">")
					.append(v[VIEWS]).append(" Views</p>\n<p class=\"ItemDate\">Added ").append(v[DATE]).append(" By ")
					.append(html(v[AUTHOR])).append("</p>\n</li>\n");
			}
			page.append("</ul></body></html>\n");
			send(exchange, 200, "text/html", page.toString());
		} else if (path.startsWith("/watch/") && parts.length > 2) {
			String[] v = find("metacafe", parts[2]);
			videoPage(exchange, v, v == null ? null : "http://www.metacafe.com/media/clip5.flv?id=" + v[ID] + "&amp;auth=1");
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	/** A video's page with its title and, when given, its og:video link (already escaped). */
	private static void videoPage(HttpExchange exchange, String[] v, String ogVideo) throws IOException {
		if (v == null) {
			send(exchange, 404, "text/html", "<html><head><title>Video not found</title></head></html>\n");
			return;
		}
		String meta = ogVideo == null ? "" : "<meta property=\"og:video\" content=\"" + ogVideo + "\">\n";
		send(exchange, 200, "text/html", "<html><head><title>" + html(v[TITLE]) + "</title>\n" + meta
				+ "</head><body><h1>" + html(v[TITLE]) + "</h1><p>" + html(v[AUTHOR]) + "</p></body></html>\n");
	}

	// ---- the catalogue ----

	/** The site's videos whose titles hold every word of the query, on the given page. */
	private List<String[]> results(String site, String encodedQuery, int pageNumber) throws UnsupportedEncodingException {
		String[] words = URLDecoder.decode(encodedQuery, "UTF-8").toLowerCase(Locale.ROOT).trim().split("\\s+");
		List<String[]> matches = new ArrayList<String[]>();
		for (String[] v : catalogue) {
			boolean match = v[SITE].equals(site);
			for (String word : words) {
				if (!word.startsWith("site:"))
					match &= v[TITLE].toLowerCase(Locale.ROOT).contains(word);
			}
			if (match)
				matches.add(v);
		}
		int from = Math.min(matches.size(), Math.max(0, (pageNumber - 1) * PAGE_SIZE));
		return matches.subList(from, Math.min(matches.size(), from + PAGE_SIZE));
	}

	private String[] find(String site, String id) {
		for (String[] v : catalogue) {
			if (v[SITE].equals(site) && v[ID].equals(id))
				return v;
		}
		return null;
	}

	// ---- HTTP ----

	/** Sends the file whole, or from the start of a "bytes=N-" range with 206. */
	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		// Only an open-ended range such as "bytes=100-" is read. A closed range such as
		// "bytes=0-99", or a list of ranges, gets the whole file with 200, where a server that
		// honours ranges would send 206 with just those bytes.
		if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
			from = Integer.parseInt(range.substring(6, range.length() - 1));
		String name = file.getName();
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
				: name.endsWith(".mp4") ? "video/mp4" : "video/x-flv");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from > 0) {
			if (from >= data.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			exchange.sendResponseHeaders(206, data.length - from);
		} else {
			exchange.sendResponseHeaders(200, data.length);
		}
		OutputStream out = exchange.getResponseBody();
		out.write(data, from, data.length - from);
		out.close();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/** The raw value of a query parameter, "" when absent. */
	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "="))
				return pair.substring(name.length() + 1);
		}
		return "";
	}

	private static int intParam(String query, String name, int fallback) {
		String value = param(query, name);
		return value.matches("\\d+") ? Integer.parseInt(value) : fallback;
	}

	private static String form(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
