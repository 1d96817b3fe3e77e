/*
 * Passes every action event it receives, unchanged, to handleAction on the QuariVia object given
 * when it was built.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

	class ActionHandler implements ActionListener
	{
		private QuariVia target;
	
		ActionHandler(QuariVia t)
		{
			target = t;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			target.handleAction(e);		
		}
	}
