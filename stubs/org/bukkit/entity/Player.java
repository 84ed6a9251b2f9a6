// Stand-in for the Bukkit API: a player, who prints the messages sent to them.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Bukkit's Player is an interface the server implements; this stub is a plain class built from a
 * name and an output stream.
 */
public class Player implements CommandSender {
	private final String name;
	private final PrintStream out;
	private final PlayerInventory inventory;
	private final Set<String> permissions = new HashSet<String>();
	private boolean op;

	public Player(String name, PrintStream out){
		this.name = name;
		this.out = out;
		this.inventory = new PlayerInventory(name, out);
	}

	public String getName(){
		return name;
	}

	public boolean isOp(){
		return op;
	}

	public void setOp(boolean op){
		this.op = op;
	}

	public void addPermission(String permission){
		permissions.add(permission);
	}

	public boolean hasPermission(String permission){
		return op || permissions.contains(permission);
	}

	public PlayerInventory getInventory(){
		return inventory;
	}

	public void sendMessage(String message){
		out.println("[" + name + "] " + message);
	}
}
