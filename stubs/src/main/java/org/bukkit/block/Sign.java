// Stand-in for the Bukkit API (org.bukkit.block.Sign).
package org.bukkit.block;

public interface Sign extends BlockState {
    String getLine(int index);
    void setLine(int index, String line);
    String[] getLines();
}
