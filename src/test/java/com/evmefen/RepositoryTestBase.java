package com.evmefen;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import com.evmefen.wa.util.EomDb;

import eomstub.EomServer;

/** starts the repository stand-in on the sample data for the tests of a class, and stops it after them */
public abstract class RepositoryTestBase {
	protected static EomServer server;
	protected static String repositoryIor, nameServiceIor;

	@BeforeAll
	static void startRepository(@TempDir Path out) throws Exception {
		server = EomServer.start("stubs/data", out.toString());
		// both files are in the temp dir handed to start; login passes the repository one to EomDb
		repositoryIor = out.resolve("repository.ior").toString();
		nameServiceIor = out.resolve("ns.ior").toString();
	}

	@AfterAll
	static void stopRepository() {
		server.shutdown();
	}

	protected static EomDb login(String user, String password) throws Exception {
		return new EomDb(repositoryIor, user, password);
	}
}
