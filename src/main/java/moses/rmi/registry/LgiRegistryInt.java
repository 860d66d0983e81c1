/*
 * Defines the registry operations shared by the server implementation and the client stub, each
 * mapping a name to a Vector entry.
 */
package moses.rmi.registry;

import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface LgiRegistryInt extends Remote{
  void bind(String name, Vector ref) throws RemoteException,AlreadyBoundException,MalformedURLException;
  void rebind(String name, Vector ref) throws RemoteException,MalformedURLException;
  void unbind(String name) throws RemoteException, NotBoundException, MalformedURLException;
  /**
   * The shown implementation ignores the name and lists every bound name.
   */
  String[] list(String name) throws RemoteException,MalformedURLException;
  Vector lookup(String name) throws RemoteException,MalformedURLException,NotBoundException;
}
