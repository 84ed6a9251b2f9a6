/*
 * Drives the PrizeRedemption plug-in through the stub ConsoleServer with scripted command lines,
 * then checks the files it writes under plugins/PrizeRedemption and the text it prints. Before
 * each test a new server is built in a fresh temporary folder, and all of its output goes into one
 * byte buffer. Alex is made op in setup, while Steve has no permissions unless a test adds one.
 * Codes are listed in codes.txt, each code has its own CODE.txt holding reward id, amount and the
 * players who redeemed it, and config.properties holds settings such as the generated code length.
 */
package com.Pridalin.PrizeRedemption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ConsoleServer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PrizeRedemptionTest {
	/**
	 * JUnit supplies a new empty folder for every test, so codes and config never carry over
	 * between tests.
	 */
	@TempDir
	File dir;
	File data;
	ByteArrayOutputStream out;
	ConsoleServer server;

	@BeforeEach
	void start() throws Exception {
		data = new File(dir, "plugins/PrizeRedemption");
		out = new ByteArrayOutputStream();
		// The constructor already enables the plug-in, so first-start files such as
		// config.properties exist as soon as it returns.
		server = new ConsoleServer(new File(dir, "plugins"), new PrintStream(out, true));
		server.run("op Alex");
	}

	String run(String... lines){
		for(String line : lines){
			server.run(line);
		}
		// Returns everything printed since setup, not just these lines, so assertions also match
		// messages from earlier commands.
		return out.toString();
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(data, name).toPath()));
	}

	/**
	 * Finds the one code file that generate created by skipping the two fixed files and cutting
	 * the four-character ".txt", e.g. "AB3-K9.txt" gives "AB3-K9"; gives null when there is none,
	 * and with several code files the pick depends on listing order.
	 */
	String generated(){
		for(String name : data.list()){
			if(!name.equals("codes.txt")&&!name.equals("config.properties")){
				return name.substring(0, name.length() - 4);
			}
		}
		return null;
	}

	@Test
	void firstStartMakesFilesAndLaterStartKeepsEditedConfig() throws Exception {
		assertTrue(read("config.properties").contains("CodeGeneratorMaxLength=6"));
		assertTrue(read("codes.txt").startsWith("#The redeem codes go here"));
		// onDisable runs first, then the file is rewritten with only the one key and start()
		// builds a second server over the same folder.
		server.stop();
		FileWriter fw = new FileWriter(new File(data, "config.properties"));
		fw.write("CodeGeneratorMaxLength=10\n");
		fw.close();
		start();
		run("code generate 1 1");
		// A length of 10 rather than the default 6 shows the edited value was read on restart and
		// not overwritten.
		assertEquals(10, generated().length());
	}

	@Test
	void opAndConsoleCreateCodes() throws Exception {
		run("Alex: /code create GOLD 266 5", "code create WELCOME 264 3");
		assertTrue(read("GOLD.txt").contains("\n266\n#This is the amount\n5\n"));
		assertTrue(read("WELCOME.txt").contains("\n264\n#This is the amount\n3\n"));
		assertTrue(read("codes.txt").contains("\nGOLD\nWELCOME\n"));
	}

	@Test
	void opGeneratesCodeOfConfiguredLength() throws Exception {
		run("Alex: /code generate 264 2");
		String code = generated();
		// Six characters drawn from A-Z, 1-9 and hyphen; the code itself is passed as the failure
		// message.
		assertTrue(code.matches("[A-Z1-9-]{6}"), code);
		assertTrue(read("codes.txt").contains("\n" + code + "\n"));
	}

	@Test
	void deleteRemovesCodeAndReportsMissingOne(){
		// The second delete of the same code must report it missing; both replies are found in the
		// combined output.
		String said = run("code create GOLD 266 5", "Alex: /code delete GOLD", "Alex: /code delete GOLD");
		assertFalse(new File(data, "GOLD.txt").exists());
		assertTrue(said.contains("[Alex] Code deleted successfully"));
		assertTrue(said.contains("[Alex] Code does not exist"));
	}

	@Test
	void redeemGivesRewardOnceAndRecordsPlayer() throws Exception {
		run("code create WELCOME 264 3", "Steve: /redeem WELCOME");
		List<ItemStack> items = server.player("Steve").getInventory().getContents();
		assertEquals(1, items.size());
		// Reward id 264 is DIAMOND in the stub Material table.
		assertEquals(Material.DIAMOND, items.get(0).getType());
		assertEquals(3, items.get(0).getAmount());
		// The redeeming player's name is appended as the last line of the code file.
		assertTrue(read("WELCOME.txt").endsWith("\nSteve\n"));
	}

	@Test
	void redeemRefusesRepeatUnknownAndBrokenCodes() throws Exception {
		// 9999 matches no stub Material and "x" is no number; both must be refused as broken
		// without items or a record of Steve.
		String said = run("code create WELCOME 264 3", "code create BROKEN 9999 1", "code create NOAMOUNT 264 x",
				"Steve: /redeem WELCOME", "Steve: /redeem WELCOME", "Steve: /redeem nothing", "Steve: /redeem BROKEN",
				"Steve: /redeem NOAMOUNT");
		assertTrue(said.contains("[Steve] You already redeemed ths code!"));
		assertTrue(said.contains("[Steve] Incorrect code"));
		assertTrue(said.contains("[Steve] This code is broken"));
		assertFalse(said.contains("redeemed 'BROKEN'")||said.contains("redeemed 'NOAMOUNT'"));
		assertFalse(read("BROKEN.txt").contains("Steve")||read("NOAMOUNT.txt").contains("Steve"));
		// Only the first WELCOME redemption may have added a stack.
		assertEquals(1, server.player("Steve").getInventory().getContents().size());
	}

	@Test
	void createNeedsPermission(){
		String said = run("Steve: /code create NOPE 1 1");
		assertTrue(said.contains("[Steve] \u00a7cYou don't have permission to use this command"));
		assertFalse(new File(data, "NOPE.txt").exists());
		server.player("Steve").addPermission("prizeredemption.create");
		run("Steve: /code create NOPE 1 1");
		assertTrue(new File(data, "NOPE.txt").exists());
	}

	@Test
	void codeOutsideDataFolderIsRefused() throws Exception {
		// Both a player and the console try a name that climbs out of the data folder; neither may
		// write a file one level up.
		String said = run("Alex: /code create ../x 1 1", "code create ../y 1 1");
		assertTrue(said.contains("[Alex] There was an error while creating the redeem code"));
		assertFalse(new File(dir, "plugins/x.txt").exists());
		assertFalse(new File(dir, "plugins/y.txt").exists());
		assertFalse(read("codes.txt").contains("../"));
	}

	@Test
	void usageAndRefusalMessages(){
		String said = run("Alex: /code", "Steve: /code", "Alex: /code generate 264", "Alex: /code delete");
		assertTrue(said.contains("[Alex] /code create|delete|generate"));
		// A plain player with no arguments gets a different refusal text from the one create
		// gives.
		assertTrue(said.contains("[Steve] \u00a7cYou don't have permission to use this."));
		assertTrue(said.contains("[Alex] \u00a7cUsage: /code generate <reward id> <amount of reward>"));
		assertTrue(said.contains("[Alex] \u00a7cUsage: /code delete <code>"));
	}

	@Test
	void consoleCannotRedeem(){
		// The console sender prints without a name prefix, so the bracketed tag must come from the
		// message itself.
		assertTrue(run("code create WELCOME 264 3", "redeem WELCOME").contains("[PrizeRedemption]The console cannot use this command"));
	}
}
