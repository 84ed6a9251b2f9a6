// Stand-in for the Bukkit API: a handful of items under their numeric ids.
package org.bukkit;

public enum Material {
	/**
	 * Only these materials exist here, so any other id gives null even where Bukkit knows it.
	 */
	STONE(1), GRASS(2), DIRT(3), COBBLESTONE(4), APPLE(260), DIAMOND(264), IRON_INGOT(265), GOLD_INGOT(266);

	private final int id;

	Material(int id){
		this.id = id;
	}

	public static Material getMaterial(int id){
		for(Material m : values()){
			if(m.id==id){
				return m;
			}
		}
		return null;
	}
}
