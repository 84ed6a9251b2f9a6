/*
 * A server plugin that keeps redeem codes as text files in its data folder and gives item rewards
 * for them. onEnable creates the folder, config.properties (holding the length of generated codes)
 * and the codes.txt index. It also opens an appending writer on the index that stays open and is
 * shared with createRedeemCode. onCommand sends /redeem and /code create, delete and generate to
 * createRedeemCode, redeemCode and deleteRedeemCode, treating a sender that is not a player as the
 * console. Each code file holds a reward id, an amount and the names of players who already used
 * it, and every path built from a code name goes through inDataFolder first.
 */
package com.Pridalin.PrizeRedemption;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class PrizeRedemption extends JavaPlugin {

	Logger log = Logger.getLogger("Minecraft");
	File codes;
	File config;
	FileWriter writer;
	/**
	 * Filled in onEnable, either with defaults or from the file; only CodeGeneratorMaxLength is
	 * read, by the generate branches.
	 */
	Properties prop = new Properties();
	/**
	 * Appending writer on codes.txt, opened once in onEnable and written by createRedeemCode; it
	 * stays null if opening fails.
	 */
	BufferedWriter bw;
	
	
	@Override
	public void onEnable() {
		File plugindir = new File(this.getDataFolder().getPath());
		codes = new File(this.getDataFolder().getPath() + File.separator + "codes.txt");
		config = new File(this.getDataFolder().getPath() + File.separator + "config.properties");
		
		log.info("[PrizeRedemption] version " + this.getDescription().getVersion() + " by ExampleAuthor enabled!");
		if(!plugindir.exists()||!codes.exists()||!config.exists()){
			log.info("[PrizeRedemption]Creating files...");
		}
		if(!plugindir.exists()){
			plugindir.mkdir();
		}
		if(!config.exists()){
			try{
				config.createNewFile();
				FileOutputStream out = new FileOutputStream(config);
				// A new config gets a generated-code length of 6; an existing one is loaded
				// instead, and a failed load leaves prop empty, which the generate branches also
				// turn into 6.
				prop.put("CodeGeneratorMaxLength", "6");
				prop.store(out, "PrizeRedemption config");
				out.flush();
				out.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			try {
				FileInputStream fis = new FileInputStream(config);
				prop.load(fis);
			} catch (FileNotFoundException fnfe) {
				//shouldn't happen
			} catch (IOException ioe) {
			}
		}
		// Remembers that codes.txt was just created, so the header line is written only then, and
		// only after the appending writer is open.
		boolean codesfile = false;
		if(!codes.exists()){
			codesfile = true;
			try {
				codes.createNewFile();
				FileOutputStream out = new FileOutputStream(codes);
				out.flush();
				out.close();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			// Append mode keeps the code names already in the index.
			this.writer = new FileWriter(codes, true);
			this.bw = new BufferedWriter(this.writer);
		} catch (IOException ioe) {
			log.info("error!");
		}
		if(codesfile){
		try{
			bw.write("#The redeem codes go here");
			bw.newLine();
			bw.flush();
		}catch(IOException ioe){
			log.info("[PrizeRedemption]There was an error while creating files");
		}
		}
	}

	@Override
	public void onDisable() {
		log.info("[PrizeRedemption] disabled!");
	}
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args){
		// Stays null for the console or any other non-player sender; isConsole and the code
		// methods all branch on that null.
		Player player = null;
		if(sender instanceof Player){
			player = (Player)sender;
		}
		if(commandLabel.equalsIgnoreCase("redeem")){
			if(args.length==1){
				redeemCode(player, args[0]);
				return true;
			}else{
				if(!isConsole(player)){
					player.sendMessage(ChatColor.RED+"Usage: /redeem <code>");
				}
				return true;
			}
		}else if(commandLabel.equalsIgnoreCase("code")){
			if(!isConsole(player)){
			if(args.length<1){
				// With no arguments, a player who has both permissions, the wildcard permission
				// and op gets false back, so the server prints the command's usage; anyone else is
				// refused.
				if(player.hasPermission("prizeredemption.delete")&&player.hasPermission("prizeredemption.create")&&player.hasPermission("prizeredemption.*")&&player.isOp()){
				return false;
				}else{
					player.sendMessage(ChatColor.RED+"You don't have permission to use this.");
					return true;
				}
			}else if(args[0].equalsIgnoreCase("create")){
				// Refusal needs all three to be missing: the create permission, op and the
				// wildcard permission; any one of them is enough to pass.
				if(!player.hasPermission("prizeredemption.create")&&!player.isOp()&&!player.hasPermission("prizeredemption.*")){
					if(!isConsole(player)){
					player.sendMessage(ChatColor.RED + "You don't have permission to use this command");
					}
					return true;
				}else if(args.length==4){
					createRedeemCode(args[1], player, args[2], args[3]);
					return true;
				}else{
					if(!isConsole(player)){
					player.sendMessage(ChatColor.RED+"Usage: /code create <code> <reward id> <amount of reward>");
					}
					return true;
				}
			}else if(args[0].equalsIgnoreCase("delete")){
				// A player without these rights gets no message, and control falls through to the
				// final return false.
				if(player.hasPermission("prizeredemption.delete")||player.isOp()||player.hasPermission("prizeredemption.*")){
					if(args.length==2){
						deleteRedeemCode(args[1], player);
						return true;
					}else{
						if(!isConsole(player)){
						player.sendMessage(ChatColor.RED + "Usage: /code delete <code>");
						}
						return true;
					}
				}
			}else if(args[0].equalsIgnoreCase("generate")){
				if(player.hasPermission("prizeredemption.generate")||player.hasPermission("prizeredemption.*")||player.isOp()){
					if(args.length==3){
						int maxlength;
						try{
							// A missing property hands null to parseInt, which also throws
							// NumberFormatException, so the length falls back to 6.
							maxlength=Integer.parseInt(prop.getProperty("CodeGeneratorMaxLength"));
						}catch(NumberFormatException nfe){
							maxlength = 6;
						}
						String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789-";
						String word = "";
						int x;
						// Draws from 36 characters (26 letters, digits 1 to 9 and the hyphen);
						// with the default length of 6 that gives 36^6, about 2.2 billion possible
						// codes.
						while(word.length()<maxlength){
							SecureRandom rand = new SecureRandom();
							x = rand.nextInt(chars.length());
							word+=chars.charAt(x);
						}
						word.toUpperCase();
						createRedeemCode(word, player, args[1], args[2]);
						return true;
						
					}else{
						player.sendMessage(ChatColor.RED+"Usage: /code generate <reward id> <amount of reward>");
						return true;
					}
				}
			}
			}else{
				// Console path: the same sub-commands without permission checks, with usage
				// written to the log; with no arguments it reaches the final return false.
				if(args.length>=1){
					if(args[0].equalsIgnoreCase("create")){
						if(args.length==4){
							createRedeemCode(args[1], player, args[2], args[3]);
							return true;
						}else{
							log.info("Usage: /code create <code> <reward id> <amount of reward>");
							return true;
						}
				}else if(args[0].equalsIgnoreCase("delete")){
					if(args.length==2){
						deleteRedeemCode(args[1], player);
						return true;
					}else{
						log.info("Usage: /code delete <code>");
						return true;
					}
				}else if(args[0].equalsIgnoreCase("generate")){
					if(args.length==3){
						int maxlength;
						try{
							maxlength=Integer.parseInt(prop.getProperty("CodeGeneratorMaxLength"));
						}catch(NumberFormatException nfe){
							maxlength = 6;
						}
						String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ123456789-";
						String word = "";
						int x;
						while(word.length()<maxlength){
							SecureRandom rand = new SecureRandom();
							x = rand.nextInt(chars.length());
							word+=chars.charAt(x);
						}
						word.toUpperCase();
						createRedeemCode(word, player, args[1], args[2]);
						return true;
						
					}else{
						log.info("Usage: /code generate <reward id> <amount of reward>");
						return true;
					}
				}
			}
			}
		}
		return false;
	}
	
	/**
	 * Adds the code name to the codes.txt index, then writes <code>.txt with the reward id and
	 * amount, each below a comment line. The file ends with the header under which redeemCode
	 * appends player names. Both branches do the same file work and differ only in who is told.
	 */
	public void createRedeemCode (String code, Player player, String reward, String amount){
		if(player!=null){
			try{
				//code is the name of the code (code.txt)
				File codefile = new File(this.getDataFolder().getPath() + File.separator + code +".txt");
				// A name such as "../x" resolves outside the data folder and is rejected before
				// anything is written, ending in the IOException handler.
				if(!inDataFolder(codefile)){
					throw new FileNotFoundException(code);
				}
				// The index is written before the code file, so a failure further on leaves the
				// name listed in codes.txt.
				bw.write(code);
				bw.newLine();
				bw.flush();
				// Opening the stream creates or empties the file, so an existing code of the same
				// name loses its list of earlier users.
				FileOutputStream fos = new FileOutputStream(codefile);
				fos.flush();
				fos.close();
				FileWriter fw = new FileWriter(codefile);
				BufferedWriter fwbr = new BufferedWriter(fw);
				fwbr.write("#This is the reward");
				fwbr.newLine();
				fwbr.write(reward);
				fwbr.newLine();
				fwbr.write("#This is the amount");
				fwbr.newLine();
				fwbr.write(amount);
				fwbr.newLine();
				fwbr.write("#Players who already used this code go here:");
				fwbr.newLine();
				fwbr.flush();
				fwbr.close();
				log.info("[PrizeRedemption]" + player.getName() + " created redeem code '" + code +"'");
				player.sendMessage("Redeem code '" + code + "' created sucessfully");
				
			}catch(IOException ioe){
				log.info("[PrizeRedemption]There was an error while creating a redeem code");
				player.sendMessage("There was an error while creating the redeem code");
			}
		}else{
			log.info("[PrizeRedemption]Creating redeem code '" + code + "'");
			try{
				//code is the name of the code (code.txt)
				File codefile = new File(this.getDataFolder().getPath() + File.separator + code +".txt");
				if(!inDataFolder(codefile)){
					throw new FileNotFoundException(code);
				}
				bw.write(code);
				bw.newLine();
				bw.flush();
				FileOutputStream fos = new FileOutputStream(codefile);
				fos.flush();
				fos.close();
				FileWriter fw = new FileWriter(codefile);
				BufferedWriter fwbr = new BufferedWriter(fw);
				fwbr.write("#This is the reward");
				fwbr.newLine();
				fwbr.write(reward);
				fwbr.newLine();
				fwbr.write("#This is the amount");
				fwbr.newLine();
				fwbr.write(amount);
				fwbr.newLine();
				fwbr.write("#Players who already used this code go here:");
				fwbr.newLine();
				fwbr.flush();
				fwbr.close();
				log.info("[PrizeRedemption]Redeem code created sucessfully");
				
			}catch(IOException ioe){
				log.info("[PrizeRedemption]There was an error while creating a redeem code");
			}
		}
	}
	/**
	 * Reads the code's file, refuses a repeat user or a broken file, gives the item stack and then
	 * appends the player's name so the code cannot be used again by them.
	 */
	void redeemCode(Player player, String code){
		if(player!=null){
			boolean allow = true;
			boolean fnf = false;
			// -1 and -89 mark values not yet read from the code file
			int rewardid = -1;
			int amount = -89;
			try{
				File codefile = new File(this.getDataFolder().getPath()+File.separator + code + ".txt");
				if(!inDataFolder(codefile)){
					throw new FileNotFoundException(code);
				}
				// Lines containing '#' are skipped. The first remaining line is the reward id, the
				// second is the amount and the rest are player names, compared ignoring case. For
				// example, with lines "#...", "5", "#...", "64", "#...", "Steve", player steve is
				// refused and any other player gets 64 of material 5.
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(codefile)));
				String l;
				while((l = br.readLine())!=null){
					if(l.contains("#")){
						
					}else{
						// A failed parse leaves rewardid at -1, so the next plain line is tried as
						// the reward id again.
						if(rewardid==-1){
							try{
								rewardid = Integer.parseInt(l);
							}catch(NumberFormatException nfe){
								log.info("[PrizeRedemption]The code '" + l + "' has a broken reward id");
							}
						}else if(amount==-89){
							try{
								amount = Integer.parseInt(l);
							}catch(NumberFormatException nfe){
								log.info("[PrizeRedemption]The code '" + l + "' has a broken amount");
							}
						}else if(player.getName().equalsIgnoreCase(l)){
							allow = false;
							break;
						}
						
					}
					
				}
			}catch(FileNotFoundException fnfe){
				// fnf marks a missing or rejected code file, so that only a true repeat use gets
				// the already-redeemed message.
				allow = false;
				log.info("[PrizeRedemption]" +player.getName() + " typed in an incorrect code");
				player.sendMessage("Incorrect code");
				fnf=true;
			} catch (IOException ioe) {
				log.info("[PrizeRedemption]error");
				allow = false;
				fnf=true;
			}
			if(allow){
				// An amount still at -89 means no amount line was parsed; an unknown material id
				// is also caught here, before the player is told the code worked.
				if(Material.getMaterial(rewardid)==null||amount==-89){
					player.sendMessage("This code is broken");
					log.info("[PrizeRedemption]The code '" + code + "' is broken");
					return;
				}
				player.sendMessage("Code redeemed!");
				log.info("[PrizeRedemption]" +player.getName() + " redeemed '" + code + "'");
				ItemStack rewards;
				try{
					// If adding the items throws NullPointerException, the name is still appended
					// below, so the code counts as used.
					rewards = new ItemStack(Material.getMaterial(rewardid),amount);
					player.getInventory().addItem(rewards);
				}catch(NullPointerException npe){
					player.sendMessage("This code is broken");
					log.info("[PrizeRedemption]The code '" + code + "' has a broken item id");
				}
				try{
					// Appending the name is what refuses this player on a later attempt.
					File codetobewritten = new File(this.getDataFolder().getPath()+File.separator + code + ".txt");
					BufferedWriter bwc = new BufferedWriter(new FileWriter(codetobewritten, true));
					bwc.write(player.getName());
					bwc.newLine();
					bwc.flush();
					bwc.close();
				}catch(IOException ioe){
					log.info("[PrizeRedemption]error");
				}
			}else{
				if(!fnf){
					player.sendMessage("You already redeemed ths code!");
					log.info("[PrizeRedemption]" + player.getName() + " tried to redeem '" + code + "' again");
				}
			}
		}else{
			log.info("[PrizeRedemption]The console cannot use this command");
		}
		
	}
	// true when the command comes from the console
	private boolean isConsole(Player player){
		if(player==null){
			return true;
		}else{
			return false;
		}
	}
	// true when the file lies inside the plugin's data folder
	private boolean inDataFolder(File file){
		// Canonical paths resolve ".." and links. Adding the separator stops a sibling folder
		// whose name only begins with the data folder's name from passing, and a failure to
		// resolve counts as outside.
		try{
			String base = this.getDataFolder().getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		}catch(IOException ioe){
			return false;
		}
	}
	/**
	 * Removes only <code>.txt; the name stays in codes.txt. Paths outside the data folder and
	 * missing files are refused, and the result of delete is not checked, so success is reported
	 * either way.
	 */
	public void deleteRedeemCode(String code, Player player){
		File tobedel = new File(this.getDataFolder().getPath() + File.separator + code + ".txt");
		if(player==null){
			if(inDataFolder(tobedel)&&tobedel.exists()){
				tobedel.delete();
				log.info("[PrizeRedemption]Code deleted sucessfully");
			}else{
				log.info("[PrizeRedemption]Code does not exist");
			}
		}else{
			if(inDataFolder(tobedel)&&tobedel.exists()){
				tobedel.delete();
				log.info("[PrizeRedemption]Code '" + code + "' was deleted by " + player.getName());
				player.sendMessage("Code deleted successfully");
			}else{
				log.info("[PrizeRedemption]"+player.getName()+ " tried to delete a non-existant code");
				player.sendMessage("Code does not exist");
			}
		}
	}
}
