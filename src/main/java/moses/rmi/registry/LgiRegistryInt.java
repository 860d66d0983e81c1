package moses.rmi.registry;

import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Vector;

public interface LgiRegistryInt extends Remote{
  void bind(String n7, Vector ref1) throws RemoteException,AlreadyBoundException,MalformedURLException;
  void rebind(String n8, Vector ref2) throws RemoteException,MalformedURLException;
  void unbind(String n9) throws RemoteException, NotBoundException, MalformedURLException;
  String[] list(String n2) throws RemoteException,MalformedURLException;
  Vector lookup(String n6) throws RemoteException,MalformedURLException,NotBoundException;
}
