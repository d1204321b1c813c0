/*
 * Draws a scrolling area graph in a label. Each added sample shifts the older points one pixel
 * left, places the newest just before the right edge, and rescales every point when a new maximum
 * arrives. paint draws into an off-screen image and then copies it to the screen. The buffers are
 * sized from the label's width and height on the first add, so the label must already have its
 * final nonzero size by then.
 */
package com.norsalor.ftp.server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JLabel;

public class GraphingObject extends JLabel{
	private static final long serialVersionUID = 1L;
	/**
	 * Starts at -1 so the first sample above it sets the scale.
	 */
	public int max_y = -1;
	public float scale_factor = 1.0f;
	int obj_height=0;
	int obj_width=0;
	int[] graph_data = null;
	int[] horizontal = null;
	int[] vertical = null;
	int[] vertical2 = null;
	Color fg_color;
	Color bg_color;

	Image bi = null;
	Graphics gg=null;

	public GraphingObject(String obj_id){
		super(obj_id);
	}


	public void paint(Graphics ee){
		// Nothing is drawn until the first add creates the buffers.
		if (graph_data==null){
			return;
		}
		gg.setColor(getBackground());
		gg.fillRect(0, 0, obj_width, obj_height);
		gg.setColor(fg_color);
		// The outline uses vertical2, one pixel above the filled area, so the line shows over the
		// fill.
		gg.drawPolygon(horizontal, vertical2, graph_data.length);
		gg.setColor(bg_color);
		gg.fillPolygon(horizontal, vertical, graph_data.length);
		gg.setColor(fg_color);
		gg.drawString(String.valueOf(max_y), 0, 10);
		ee.drawImage(bi, 0, 0, this);
	}

	/**
	 * Text that does not parse as an integer is ignored.
	 */
	public void add(String entry){
		try{
			add(Integer.parseInt(entry));
		} catch (Exception ignore){
		}
	}

	public void add(int entry){
		if (graph_data==null){
			obj_width=getWidth();
			obj_height=getHeight();
			bi = createImage(obj_width,obj_height);
			gg = bi.getGraphics();
			vertical = new int[obj_width];
			vertical2 = new int[obj_width];
			horizontal = new int[obj_width];
			graph_data = new int[obj_width];
			for (int x=0;x<graph_data.length;x++){
				graph_data[x] = 0;
				vertical[x] = 0;
				vertical2[x] = 0;
				horizontal[x] = x;
			}
			// Both end points stay on the bottom row so the polygon closes along the base.
			vertical[0]=obj_height-1;
			vertical[vertical.length-1]=obj_height-1;
			vertical2[0]=obj_height-1;
			vertical2[vertical.length-1]=obj_height-1;
		}
		// Indices 2..length-1 move to 1..length-2, which keeps the two pinned end points in place.
		System.arraycopy(graph_data, 2, graph_data, 1, graph_data.length-2);
		System.arraycopy(vertical, 2, vertical, 1, vertical.length-2);
		System.arraycopy(vertical2, 2, vertical2, 1, vertical2.length-2);
		graph_data[graph_data.length-2] = entry;
		vertical[vertical.length-2]=obj_height-(int)(entry*scale_factor);
		vertical2[vertical2.length-2]=obj_height-((int)(entry*scale_factor)+1);
		if (entry>max_y){
			max_y=entry;
			// For example, with height 50 and a new maximum of 200 the factor is 0.25, so a sample
			// of 100 is drawn at y = 50 - 25 = 25.
			scale_factor = ((float)obj_height)/max_y;
			for (int x=1;x<graph_data.length-2;x++){
				vertical[x] = obj_height-(int)(graph_data[x]*scale_factor);
				vertical2[x] = obj_height-((int)(graph_data[x]*scale_factor)+1);
			}
		}
		repaint();
	}
}
