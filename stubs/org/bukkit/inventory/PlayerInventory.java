// Stand-in for the Bukkit API: a player's inventory, which prints every stack that lands in it.
package org.bukkit.inventory;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class PlayerInventory {
	private final String owner;
	private final PrintStream out;
	private final List<ItemStack> contents = new ArrayList<ItemStack>();

	public PlayerInventory(String owner, PrintStream out){
		this.owner = owner;
		this.out = out;
	}

	/**
	 * Each stack is appended whole, never merged or capped, and nothing is returned, unlike
	 * Bukkit, which fills slots and returns what did not fit.
	 */
	public void addItem(ItemStack... items){
		for(ItemStack item : items){
			contents.add(item);
			out.println("[" + owner + "] +" + item.getAmount() + " " + item.getType());
		}
	}

	public List<ItemStack> getContents(){
		return contents;
	}
}
