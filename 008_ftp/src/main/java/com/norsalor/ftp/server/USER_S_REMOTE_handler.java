/*
 * Runs one remote user-administration session over a pair of object streams. It waits until
 * waiting_for_second_session is cleared, then wraps is and os in object streams and loops forever.
 * Each pass either reads one Properties request or sends one reply from server_queue. Requests are
 * dispatched on their "type" value, and most of them first check the target's user path against
 * the caller's own path. Replies are added to server_queue, so the same loop later writes them
 * out. Any exception closes the streams, stops the calling session and gives the status frame a
 * fresh queue.
 */
package com.norsalor.ftp.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Before clearing waiting_for_second_session, the owner must set is, os and calling_thread2. run
 * reads them only after that point, and calling_thread2 only during teardown.
 */
class USER_S_REMOTE_handler implements Runnable {
	/**
	 * Supplies server_path, user_manager_obj, common_code and the outbound queue.
	 */
	ServerStatus server_status_frame = null;
	
	InputStream is = null;
	OutputStream os = null;

	ObjectOutputStream obj_writer = null;
	ObjectInputStream obj_reader = null;

	/**
	 * Holds the queue object the frame had at construction. Teardown gives the frame a new Vector,
	 * but this field keeps pointing at the old one.
	 */
	Vector server_queue = null;

	plugin plugin_obj = new plugin();

	String privs = "";
	String server = "";
	/**
	 * The caller's user path, found from this name, bounds every scope check below.
	 */
	String username = "";

	/**
	 * Its not_done flag, data_sock and this_thread are reset during teardown.
	 */
	ServerSession calling_thread = null;
	ServerSession calling_thread2 = null;

	common common_code = new common( false );
	
	/**
	 * Polled once a second by run; nothing else in run happens until this turns false.
	 */
	public boolean waiting_for_second_session = true;

	public USER_S_REMOTE_handler( ServerStatus sub_server_status,
			String sub_privs, String sub_server, String sub_username,
			ServerSession sub_this_thread ) {

		calling_thread = sub_this_thread;

		server_status_frame = sub_server_status;
		server_queue = server_status_frame.server_queue;

		privs = sub_privs;
		server = sub_server;
		username = sub_username;
	}

	/**
	 * Exits only through the catch block, so every failure ends the session, whether stream, cast,
	 * parse or a null field.
	 */
	@Override
	public void run() {
		try {
			while ( waiting_for_second_session ) {
				Thread.sleep( 1000 );
			}

			try {
				// The output stream is built first because the ObjectInputStream constructor
				// blocks until the peer's stream header arrives. Writing our own header first lets
				// both ends get past construction.
				obj_writer = new ObjectOutputStream( os );
				// Every class descriptor in the incoming stream passes through is_allowed_class
				// before it is loaded. Any other class aborts readObject with
				// InvalidClassException, which ends the session.
				obj_reader = new ObjectInputStream( is ) {
					@Override
					protected Class<?> resolveClass( ObjectStreamClass desc )
							throws IOException, ClassNotFoundException {
						if ( !is_allowed_class( desc.getName() ) ) {
							throw new InvalidClassException( desc.getName(),
									"unexpected class in stream" );
						}
						return super.resolveClass( desc );
					}
				};
			} catch ( Exception e ) {
			}

			Properties receive_prop = null;

			// Incoming data takes priority. A reply is sent only on a pass where nothing is
			// waiting to be read, and at most one reply per pass.
			while ( true ) {

				// A non-zero available() means bytes have arrived. readObject then blocks until
				// the whole object is read.
				if ( is.available() != 0 ) {
					receive_prop = (Properties) obj_reader.readObject();
				} else {

					if ( server_queue.size() > 0 ) {
						Properties send_prop = (Properties) server_queue
								.elementAt( 0 );
						server_queue.removeElementAt( 0 );

						// reset clears the stream's table of objects already written. Without it,
						// a Properties sent earlier would go out again as a back-reference to the
						// old contents instead of its current state.
						obj_writer.reset();
						obj_writer.writeObject( send_prop );
						obj_writer.flush();
					}

					// Sleeps 100 ms only when there is nothing to send and nothing to read, so
					// queued replies go out without delay.
					if ( server_queue.size() == 0 && is.available() == 0 ) {
						Thread.sleep( 100 );
					}
					continue;
				}

				// A request with no "type" throws here and ends the session through the catch
				// below.
				if ( receive_prop.getProperty( "type" ).equals(
						"get_user_list_and_inheritance" ) ) {

					Vector listing = new Vector();
					// User records live under server_path + "users_" + server + "/".
					// get_path_to_user returns the caller's path there, or null, in which case the
					// listing stays empty.
					String list_path = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", username );
					if ( list_path != null ) {
						// A slash is appended so get_user_group_list gets a folder path; for
						// example "a/b" becomes "a/b/".
						if ( !list_path.endsWith( "/" ) ) {
							list_path += "/";
						}
						plugin_obj.get_user_group_list( listing, list_path );
					}

					Properties send_prop = new Properties();
					send_prop.put( "type", "user_list_and_inheritance" );
					// The reply carries a shallow copy of the listing Vector.
					send_prop.put( "listing", listing.clone() );
					server_queue.addElement( send_prop );

				} else if ( receive_prop.getProperty( "type" ).equals(
						"write_user" )
						|| receive_prop.getProperty( "type" ).equals(
								"write_new_user" ) ) {

					// The literal group name "Users & Groups" is turned into an empty group before
					// the lookups and the write.
					if ( receive_prop.getProperty( "group", "" ).equals(
							"Users & Groups" ) ) {
						receive_prop.put( "group", "" );
					}

					boolean continue_write = true;

					String user_path = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", username );
					String other_user = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", receive_prop
									.getProperty( "user" ) );

					// A user that does not exist yet has no path. For write_new_user, the path of
					// the target group stands in for the scope check.
					if ( other_user == null
							&& receive_prop.getProperty( "type" ).equals(
									"write_new_user" ) ) {
						other_user = plugin_obj.get_path_to_user(
								server_status_frame.server_path + "users_"
										+ server + "/", receive_prop
										.getProperty( "group" ) );
					}

					// The target must lie under the caller and must not be the caller. With
					// user_path "a/b/", the target "a/b/c/" passes but "a/x/" does not.
					if ( other_user.startsWith( user_path )
							&& !receive_prop.getProperty( "user" ).equals(
									username ) ) {

						Properties user = (Properties) receive_prop.get( "data" );

						// A site value is kept only if it starts with "i*"; any other value, or
						// none, is stored as an empty string.
						if ( !user.getProperty( "site", "" ).startsWith( "i*" ) ) {
							user.put( "site", "" );
						}

						// Both purge settings are forced to "i*0" whatever the client sent.
						user.put( "purge_days", "i*0" );
						user.put( "purge_partial_days", "i*0" );

						Properties group_user = null;
						// The group record is the limit the new settings are checked against. For
						// a new user it is the named group; otherwise it is the group plugin_obj
						// reports for the user. "index" must parse as an int, or the session ends.
						if ( receive_prop.getProperty( "type" ).equals(
								"write_new_user" ) ) {
							group_user = server_status_frame.user_manager_obj
									.get_user( server, receive_prop
											.getProperty( "group" ),
											Integer.parseInt( receive_prop
													.getProperty( "index" ) ) );
						} else {
							group_user = server_status_frame.user_manager_obj
									.get_user( server, plugin_obj.get_group(
											server, receive_prop
													.getProperty( "user" ),
											server_status_frame.server_path ),
											Integer.parseInt( receive_prop
													.getProperty( "index" ) ) );
						}

						// A missing "dirs" list on either side counts as empty. An empty group
						// list makes every RD check fail.
						Vector group_dirs = (Vector) group_user.get( "dirs" );
						Vector dir_list = (Vector) user.get( "dirs" );
						if ( dir_list == null ) {
							dir_list = new Vector();
						}
						if ( group_dirs == null ) {
							group_dirs = new Vector();
						}

						// Each RD entry's root_dir, and the root_dir of each of its more_items,
						// must pass check_path against the group. Each R entry must pass
						// check_permissions. One failure blocks the whole write, but the loop
						// still checks the rest.
						for ( int x = 0; x < dir_list.size(); x++ ) {
							Properties dir_item = (Properties) dir_list
									.elementAt( x );
							if ( dir_item.getProperty( "type" )
									.equals( "RD" ) ) {
								Vector more_items = (Vector) dir_item
										.get( "more_items" );
								for ( int xx = 0; xx < more_items.size(); xx++ ) {
									Properties more_item = (Properties) more_items
											.elementAt( xx );
									String the_dir = more_item
											.getProperty( "root_dir" );

									if ( !check_path( the_dir, group_dirs ) ) {
										continue_write = false;
									}
								}
								String the_dir = dir_item
										.getProperty( "root_dir" );

								if ( !check_path( the_dir, group_dirs ) ) {
									continue_write = false;
								}
							} else if ( dir_item.getProperty( "type" ).equals(
									"R" ) ) {

								if ( !check_permissions(
										dir_item.getProperty( "dir" ),
										dir_item.getProperty( "privs" ),
										group_dirs ) ) {
									continue_write = false;
								}
							}
						}

						// Nothing is written, and no reply is queued, when a check failed. The
						// same holds when the scope test at the top of this branch fails.
						if ( continue_write ) {
							if ( receive_prop.getProperty( "type" ).equals(
									"write_new_user" ) ) {
								plugin_obj.write_user( server, receive_prop
										.getProperty( "user" ), Integer
										.parseInt( receive_prop
												.getProperty( "index" ) ),
										user, server_status_frame.server_path,
										receive_prop.getProperty( "group" ) );
							} else {
								plugin_obj.write_user( server, receive_prop
										.getProperty( "user" ), Integer
										.parseInt( receive_prop
												.getProperty( "index" ) ),
										user, server_status_frame.server_path );
							}
						}
					}
				} else if ( receive_prop.getProperty( "type" ).equals(
						"delete_user" ) ) {

					// Unlike the write branch, the caller's own name is not excluded here.
					String user_path = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", username );
					String other_user = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", receive_prop
									.getProperty( "user" ) );

					if ( other_user.startsWith( user_path ) ) {
						plugin_obj.delete_user( server, receive_prop
								.getProperty( "user" ),
								server_status_frame.server_path );
					}

				} else if ( receive_prop.getProperty( "type" ).equals(
						"get_user" ) ) {
					String user_path = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", username );
					String other_user = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", receive_prop
									.getProperty( "user" ) );

					// An out-of-scope or unknown user gets an empty Properties reply instead of no
					// reply.
					if ( other_user != null && other_user.startsWith( user_path ) ) {

						Properties user = null;

						// The caller's own record is read with get_user. Other users are read with
						// get_user_inherits.
						if ( receive_prop.getProperty( "user" ).equals(
								username ) ) {
							user = server_status_frame.user_manager_obj
									.get_user( server, receive_prop
											.getProperty( "user" ), Integer
											.parseInt( receive_prop
													.getProperty( "index" ) ) );
						} else {
							user = server_status_frame.user_manager_obj
									.get_user_inherits( server, receive_prop
											.getProperty( "user" ), Integer
											.parseInt( receive_prop
													.getProperty( "index" ) ) );
						}

						Properties send_prop = new Properties();
						send_prop.put( "type", "return_user" );
						send_prop.put( "user", receive_prop.getProperty( "user" ) );
						send_prop.put( "data", user.clone() );
						server_queue.addElement( send_prop );
					} else {

						Properties send_prop = new Properties();
						send_prop.put( "type", "return_user" );
						send_prop.put( "user", receive_prop.getProperty( "user" ) );
						send_prop.put( "data", new Properties() );
						server_queue.addElement( send_prop );
					}
				} else if ( receive_prop.getProperty( "type" )
						.equals( "get_group" ) ) {
					String user_path = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", username );
					String other_user = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", receive_prop
									.getProperty( "name" ) );

					if ( other_user.startsWith( user_path ) ) {
						// The group object returned by plugin_obj.get_group becomes the user
						// object of a single tree node.
						DefaultMutableTreeNode group = new DefaultMutableTreeNode(
								plugin_obj.get_group( server, receive_prop
										.getProperty( "name" ),
										server_status_frame.server_path ) );
						Properties send_prop = new Properties();
						send_prop.put( "type", "return_group" );
						send_prop.put( "user", receive_prop.getProperty( "name" ) );
						send_prop.put( "group", group );
						server_queue.addElement( send_prop );
					} else {

						Properties send_prop = new Properties();
						send_prop.put( "type", "return_group" );
						send_prop.put( "user", receive_prop.getProperty( "name" ) );
						// An empty string instead of a tree node tells the client the group is out
						// of scope.
						send_prop.put( "group", "" );
						server_queue.addElement( send_prop );
					}

				} else if ( receive_prop.getProperty( "type" ).equals(
						"rename_user" ) ) {

					String user_path = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", username );
					String other_user = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", receive_prop
									.getProperty( "original" ) );

					// A rename needs both the original and the new name to resolve inside the
					// caller's path. If either check fails, nothing happens.
					if ( other_user.startsWith( user_path ) ) {

						other_user = plugin_obj.get_path_to_user(
								server_status_frame.server_path + "users_"
										+ server + "/", receive_prop
										.getProperty( "new" ) );

						if ( other_user != null && other_user.startsWith( user_path ) ) {
							plugin_obj.rename_user( server, receive_prop
									.getProperty( "original" ), receive_prop
									.getProperty( "new" ),
									server_status_frame.server_path );
						}
					}

				} else if ( receive_prop.getProperty( "type" ).equals(
						"change_name" ) ) {

					String user_path = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", username );
					String other_user = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", receive_prop
									.getProperty( "original" ) );

					// Only the original name is scope-checked before change_name.
					if ( other_user.startsWith( user_path ) ) {

						plugin_obj.change_name( server, receive_prop
								.getProperty( "original" ), receive_prop
								.getProperty( "new" ),
								server_status_frame.server_path );
					}
				} else if ( receive_prop.getProperty( "type" ).equals(
						"get_local_listing" ) ) {

					String user_path = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", username );
					String other_user = plugin_obj.get_path_to_user(
							server_status_frame.server_path + "users_"
									+ server + "/", receive_prop
									.getProperty( "user" ) );

					// The listing is sent as a shallow copy; an out-of-scope request gets an empty
					// Vector.
					if ( other_user.startsWith( user_path ) ) {
						Vector the_list = server_status_frame.user_manager_obj
								.get_local_list( server, receive_prop
										.getProperty( "path" ), receive_prop
										.getProperty( "user" ), Integer
										.parseInt( receive_prop
												.getProperty( "index" ) ),
										receive_prop
												.getProperty( "get_real_local_path" ) );

						Properties send_prop = new Properties();
						send_prop.put( "type", "return_local_listing" );
						send_prop.put( "list", the_list.clone() );
						server_queue.addElement( send_prop );
					} else {

						Properties send_prop = new Properties();
						send_prop.put( "type", "return_local_listing" );
						send_prop.put( "list", new Vector() );
						server_queue.addElement( send_prop );
					}
				} else if ( receive_prop.getProperty( "type" ).equals(
						"get_real_local_listing" ) ) {

					// The caller's own record at index 0 supplies the roots a real filesystem path
					// may fall under.
					Properties group_user = server_status_frame.user_manager_obj
							.get_user( server, username, 0 );
					Vector group_dirs = (Vector) group_user.get( "dirs" );

					// The path must start with an RD root and, once backslashes become slashes and
					// it is wrapped in slashes, contain no "/../". For example, "x\..\y" becomes
					// "/x/../y/" and is refused. Wrapping also catches ".." at either end, since
					// "../y" becomes "/../y/".
					if ( check_path( receive_prop.getProperty( "path" ),
							group_dirs )
							&& ( "/" + receive_prop.getProperty( "path" ).replace( '\\', '/' ) + "/" )
									.indexOf( "/../" ) < 0 ) {
						Vector the_list = new Vector();

						// single_file "false" lists every entry of the directory. Any other value
						// describes only remote_item's "name" inside path.
						if ( receive_prop.getProperty( "single_file" ).equals(
								"false" ) ) {
							File dir = new File(
									receive_prop.getProperty( "path" ) );

							String[] item_list = dir.list();
							if ( item_list != null ) {
								for ( int xx = 0; xx < item_list.length; xx++ ) {
									// Path and entry name are joined without a separator, so path
									// must end with one; for example "/srv/" + "a.txt".
									File test = new File(
											receive_prop.getProperty( "path" )
													+ item_list[ xx ] );
									Properties dir_item = get_list_data(
											test,
											item_list[ xx ],
											(Properties) receive_prop
													.get( "remote_item" ) );
									the_list.addElement( dir_item );
								}
							}
						} else {
							File test = new File(
									receive_prop.getProperty( "path" )
											+ ( (Properties) receive_prop
													.get( "remote_item" ) )
													.getProperty( "name" ) );
							Properties dir_item = get_list_data(
									test,
									( (Properties) receive_prop
											.get( "remote_item" ) )
											.getProperty( "name" ),
									(Properties) receive_prop
											.get( "remote_item" ) );
							the_list.addElement( dir_item );
						}

						Properties send_prop = new Properties();
						send_prop.put( "type", "return_real_local_listing" );
						send_prop.put( "real_list", the_list.clone() );
						server_queue.addElement( send_prop );
					} else {

						Properties send_prop = new Properties();
						send_prop.put( "type", "return_real_local_listing" );
						send_prop.put( "real_list", new Vector() );
						server_queue.addElement( send_prop );
					}
				}

			}

		} catch ( Exception e ) {
			// Each close has its own try, so a null or failed stream does not skip the rest of the
			// teardown.
			try {
				is.close();
			} catch ( Exception e2 ) {
			}
			try {
				os.close();
			} catch ( Exception e2 ) {
			}

			is = null;
			os = null;

			// Stops the calling session's loop, drops both sessions' data sockets and interrupts
			// the calling session's thread.
			calling_thread.not_done = false;
			calling_thread.data_sock = null;
			calling_thread2.data_sock = null;
			calling_thread.this_thread.interrupt();

			// The frame gets an empty queue, so replies still waiting in the old one are never
			// sent.
			server_status_frame.server_queue = new Vector();
			return;
		}
	}

	/**
	 * Maps a class name from the stream to allow or refuse. Accepted names are primitives, arrays
	 * of primitives, and classes, or arrays of them, directly in java.lang or java.util. For
	 * example, "[Ljava.util.Vector;" becomes "java.util.Vector" and is allowed.
	 * "javax.swing.tree.DefaultMutableTreeNode" and anything in java.util.concurrent are refused.
	 */
	private static boolean is_allowed_class( String name ) {
		String n = name;
		// Strips every array dimension; "[[I" becomes "I".
		while ( n.startsWith( "[" ) ) {
			n = n.substring( 1 );
		}
		// A one-letter name left after stripping is a primitive type code such as "I" or "Z".
		if ( n.length() == 1 ) {
			return true;
		}
		if ( n.startsWith( "L" ) && n.endsWith( ";" ) ) {
			n = n.substring( 1, n.length() - 1 );
		}
		// A name with no dot is in the default package and gets "", which is refused.
		String pkg = n.lastIndexOf( '.' ) < 0 ? "" : n.substring( 0,
				n.lastIndexOf( '.' ) );
		return pkg.equals( "java.lang" ) || pkg.equals( "java.util" );
	}

	/**
	 * Returns true when check_dir starts with the root_dir of any RD entry, or of any of its
	 * more_items. R entries are ignored, and an empty list gives false. The match is a plain
	 * String.startsWith, so root "/data/" accepts "/data/sub/x".
	 */
	public boolean check_path( String check_dir, Vector dir_list ) {

		boolean path_ok = false;
		for ( int x = 0; x < dir_list.size(); x++ ) {
			Properties dir_item = (Properties) dir_list.elementAt( x );

			if ( dir_item.getProperty( "type" ).equals( "RD" ) ) {
				Vector more_items = (Vector) dir_item.get( "more_items" );
				for ( int xx = 0; xx < more_items.size(); xx++ ) {
					Properties more_item = (Properties) more_items
							.elementAt( xx );
					String the_dir = more_item.getProperty( "root_dir" );

					// Later matches only set the flag again, so the first match decides the
					// result, but the scan still runs to the end.
					if ( check_dir.startsWith( the_dir ) ) {
						path_ok = true;
					}
				}
				String the_dir = dir_item.getProperty( "root_dir" );

				if ( check_dir.startsWith( the_dir ) ) {
					path_ok = true;
				}
			}
		}

		return path_ok;
	}

	/**
	 * Checks new_privs for the_dir against the R entry whose dir equals the_dir exactly. Every
	 * letter of new_privs must appear in the group's privs, unless it is h, u, s, t, p or y. With
	 * group "rwd", the value "rwh" passes and "rwx" fails. If no entry matches, the parent path
	 * from common_code.all_but_last is tried, until "/" is reached and the answer is false.
	 */
	public boolean check_permissions( String the_dir, String new_privs,
			Vector dir_list ) {
		boolean privs_ok = true;

		boolean found_item = false;
		for ( int x = 0; x < dir_list.size(); x++ ) {

			Properties dir_item = (Properties) dir_list.elementAt( x );

			if ( dir_item.getProperty( "type" ).equals( "R" ) ) {
				if ( dir_item.getProperty( "dir" ).equals( the_dir ) ) {

					found_item = true;

					String privs = dir_item.getProperty( "privs" );
					// The flag checks sit inside this per-letter loop, so they repeat for each
					// letter with the same outcome. An empty new_privs skips them and leaves
					// privs_ok true.
					for ( int xx = 0; xx < new_privs.length(); xx++ ) {

						if ( privs.indexOf( new_privs.charAt( xx ) + "" ) < 0
								&& new_privs.charAt( xx ) != 'h'
								&& new_privs.charAt( xx ) != 'u'
								&& new_privs.charAt( xx ) != 's'
								&& new_privs.charAt( xx ) != 't'
								&& new_privs.charAt( xx ) != 'p'
								&& new_privs.charAt( xx ) != 'y' ) {
							privs_ok = false;
						}

						// h, q, y and s set on the group rule may not be dropped,
						// and the q value must stay unchanged
						if ( privs.indexOf( "h" ) > 0
								&& new_privs.indexOf( "h" ) < 0 ) {
							privs_ok = false;
						}

						if ( privs.indexOf( "q" ) > 0
								&& new_privs.indexOf( "q" ) < 0 ) {
							privs_ok = false;
						} else if ( privs.indexOf( "q" ) > 0
								&& new_privs.indexOf( "q" ) > 0
								&& !privs
										.substring( privs.indexOf( "q" ) )
										.equals(
												new_privs.substring( new_privs
														.indexOf( "q" ) ) ) ) {
							privs_ok = false;
						}
						if ( privs.indexOf( "y" ) > 0
								&& new_privs.indexOf( "y" ) < 0 ) {
							privs_ok = false;
						}

						if ( privs.indexOf( "s" ) > 0
								&& new_privs.indexOf( "s" ) < 0 ) {
							privs_ok = false;
						}
					}
				}
			}
		}

		// An exact match on a deeper path decides the answer even if a parent rule would differ.
		if ( found_item ) {
			return privs_ok;
		} else if ( the_dir.equals( "/" ) ) {
			return false;
		} else {

			return check_permissions(
					common_code.all_but_last( the_dir ),
					new_privs, dir_list );
		}
	}

	/**
	 * Builds one listing entry in the field layout of a Unix ls line from a local File. When
	 * item's "type" is "DD", the entry is always a directory stamped with the current time.
	 */
	public Properties get_list_data( File test, String item_name,
			Properties item ) {

		// Index 0 is left empty because Calendar.MONTH is zero-based and gets +1; MONTH 0 maps to
		// "Jan".
		String[] month_list = new String[ 13 ];
		month_list[ 1 ] = "Jan";
		month_list[ 2 ] = "Feb";
		month_list[ 3 ] = "Mar";
		month_list[ 4 ] = "Apr";
		month_list[ 5 ] = "May";
		month_list[ 6 ] = "Jun";
		month_list[ 7 ] = "Jul";
		month_list[ 8 ] = "Aug";
		month_list[ 9 ] = "Sep";
		month_list[ 10 ] = "Oct";
		month_list[ 11 ] = "Nov";
		month_list[ 12 ] = "Dec";

		Properties dir_item = new Properties();

		dir_item.put( "name", item_name );
		// Files get type FILE, a size and real_path. Directories and "DD" items get type DIR, size
		// "0" and the same real_path.
		if ( !test.isDirectory() && !item.getProperty( "type" ).equals( "DD" ) ) {
			dir_item.put( "type", "FILE" );
			dir_item.put( "permissions", "-rwx------" );

			try {

				// If get_file_size throws, the entry simply has no "size" key.
				dir_item.put( "size", String.valueOf( server_status_frame.common_code
						.get_file_size( test.getAbsolutePath() ) ) );
			} catch ( Exception e ) {
			}

			dir_item.put( "real_path", test.getAbsolutePath() );

		} else {
			dir_item.put( "type", "DIR" );
			dir_item.put( "permissions", "drwx------" );
			dir_item.put( "size", "0" );
			dir_item.put( "real_path", test.getAbsolutePath() );
		}

		dir_item.put( "num_items", "1" );
		dir_item.put( "dir", item.getProperty( "dir" ) );
		dir_item.put( "owner", "user" );
		dir_item.put( "group", "group" );
		String date_string = "";
		Calendar file_date = new GregorianCalendar();
		if ( item.getProperty( "type" ).equals( "DD" ) ) {
			file_date.setTime( new Date() );
		} else {
			file_date.setTime( new Date( test.lastModified() ) );
		}
		// For a file last changed on 5 March at 9:07, this gives month "Mar", day "05 " (with a
		// trailing space) and time_or_year "09:07".
		dir_item.put( "month", month_list[ file_date.get( Calendar.MONTH ) + 1 ] );
		date_string = "";
		// Day and hour are padded to two digits here; minutes are padded the same way below.
		if ( file_date.get( Calendar.DATE ) < 10 ) {
			date_string = "0";
		}
		date_string += file_date.get( Calendar.DATE ) + " ";
		dir_item.put( "day", date_string );
		date_string = "";
		if ( file_date.get( Calendar.HOUR_OF_DAY ) < 10 ) {
			date_string = "0";
		}
		date_string += file_date.get( Calendar.HOUR_OF_DAY ) + ":";
		if ( file_date.get( Calendar.MINUTE ) < 10 ) {
			date_string += "0";
		}
		date_string += file_date.get( Calendar.MINUTE );
		dir_item.put( "time_or_year", date_string );
		dir_item.put( "local", "true" );

		return dir_item;

	}

}
