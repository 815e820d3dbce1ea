package com.elbedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's servers (the map and Wikipedia download sites), on 127.0.0.1: serves
 * the files of a folder. Started in-process by the tests and the start example; the app is
 * pointed at it through MapProvider's download site settings.
 */
public final class StandInServer {

	private final HttpServer server;
	private final File folder;

	private StandInServer(HttpServer server, File folder) {
		this.server = server;
		this.folder = folder;
	}

	/** Serves the files of a folder on a free port of 127.0.0.1. */
	public static StandInServer start(File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		StandInServer standIn = new StandInServer(server, folder);
		server.createContext("/", standIn::serveFile);
		server.start();
		return standIn;
	}

	/** The address of the folder's root, ending with a slash. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = file.isFile() && file.getPath().startsWith(folder.getCanonicalPath() + File.separator);
		if (!found) {
			exchange.sendResponseHeaders(404, -1);
		} else if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		}
		exchange.close();
	}
}
