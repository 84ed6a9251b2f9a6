// Stand-in for a Minecraft server: loads the plug-in that plugin.yml names and runs commands read from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer {
	private final Logger log = Logger.getLogger("Minecraft");
	private final PrintStream out;
	private final JavaPlugin plugin;
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final CommandSender console;

	@SuppressWarnings("unchecked")
	public ConsoleServer(File pluginsFolder, final PrintStream out) throws Exception {
		this.out = out;
		log.setUseParentHandlers(false);
		for(Handler earlier : log.getHandlers()){
			log.removeHandler(earlier);
		}
		log.addHandler(new Handler(){
			public void publish(LogRecord record){
				out.println(record.getMessage());
			}
			public void flush(){
			}
			public void close(){
			}
		});
		console = new CommandSender(){
			public void sendMessage(String message){
				out.println(message);
			}
		};
		Map<String, Object> yml = (Map<String, Object>)new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>)yml.get("commands");
		for(String name : declared.keySet()){
			commands.put(name.toLowerCase(), new Command(String.valueOf(declared.get(name).get("usage"))));
		}
		pluginsFolder.mkdirs();
		// Unlike Bukkit, which loads each plug-in jar through its own class loader, this stub
		// loads the main class straight from the current class path.
		plugin = (JavaPlugin)Class.forName((String)yml.get("main")).newInstance();
		plugin.init(new PluginDescriptionFile(String.valueOf(yml.get("version"))), new File(pluginsFolder, (String)yml.get("name")));
		plugin.onEnable();
	}

	public Player player(String name){
		if(!players.containsKey(name)){
			players.put(name, new Player(name, out));
		}
		return players.get(name);
	}

	// "op NAME", "NAME: /LABEL ARGS..." for a player, or "LABEL ARGS..." for the console
	public void run(String line){
		String text = line.trim();
		CommandSender sender = console;
		if(text.startsWith("op ")){
			player(text.substring(3).trim()).setOp(true);
			return;
		}
		int colon = text.indexOf(": /");
		if(colon>0){
			sender = player(text.substring(0, colon));
			text = text.substring(colon + 2);
		}
		if(text.startsWith("/")){
			text = text.substring(1);
		}
		if(text.isEmpty()){
			return;
		}
		String[] words = text.split(" +");
		Command command = commands.get(words[0].toLowerCase());
		if(command==null){
			sender.sendMessage("Unknown command");
		}else if(!plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))){
			sender.sendMessage(command.getUsage().replace("<command>", words[0]));
		}
	}

	public void stop(){
		plugin.onDisable();
	}

	public static void main(String[] args) throws Exception {
		ConsoleServer server = new ConsoleServer(new File("plugins"), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine())!=null){
			server.run(line);
		}
		server.stop();
	}
}
