/*
 * Client-side proxy for RpcCommandServer that forwards every method call over its RemoteRef to the
 * server's skeleton. A static initializer checks once whether the RemoteRef type offers the
 * reflective invoke(Remote, Method, Object[], long) form. If it does, each method passes its
 * interface Method, a boxed argument array and a per-method hash. Otherwise it opens a numbered
 * RemoteCall, writes its arguments in a fixed order, invokes the call and releases it, and
 * performSearch reads its String result back first. Runtime and remote exceptions pass through
 * unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
package com.ca.portal.base.distrib;

import com.ca.portal.base.event.PortalEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RpcCommandServerImpl_Stub extends RemoteStub
  implements RpcCommandServer, Remote
{
  /**
   * Same order as the skeleton's table; the index passed to newCall in each method is a position
   * in this array.
   */
  private static final Operation[] operations = { new Operation("void broadcastEvent(com.ca.portal.base.event.PortalEvent)"), new Operation("void deleteFile(long)"), new Operation("void deleteSearchStub(java.lang.String)"), new Operation("void generateSearchStub(java.lang.String, boolean)"), new Operation("void newMain()"), new Operation("java.lang.String performSearch(java.lang.String)"), new Operation("void ping(int)"), new Operation("void reloadGlobal()"), new Operation("void sendMessage(java.lang.String, long, boolean, boolean)"), new Operation("void updateGroupTree()") };

  /**
   * Sent with every numbered call; the skeleton rejects the call with SkeletonMismatchException if
   * it differs.
   */
  private static final long interfaceHash = 5235685329853076975L;
  /**
   * Kept fixed so serialized stub instances stay compatible between the sending and receiving
   * side.
   */
  private static final long serialVersionUID = 2L;
  /**
   * Chooses between the two calling paths; set only by the static initializer and false unless
   * every reflective lookup there succeeds.
   */
  private static boolean useNewInvoke;
  /**
   * Filled by the static initializer only on the reflective path; on the numbered path these stay
   * null and are never read.
   */
  private static Method $method_broadcastEvent_0;
  private static Method $method_deleteFile_1;
  private static Method $method_deleteSearchStub_2;
  private static Method $method_generateSearchStub_3;
  private static Method $method_newMain_4;
  private static Method $method_performSearch_5;
  private static Method $method_ping_6;
  private static Method $method_reloadGlobal_7;
  private static Method $method_sendMessage_8;
  private static Method $method_updateGroupTree_9;

  /**
   * Lazily filled caches so each class name is resolved at most once during static initialization.
   */
  static Class remoteRefClass;
  static Class remoteClass;
  static Class methodClass;
  static Class objectArrayClass;
  static Class rpcCommandServerClass;
  static Class portalEventClass;
  static Class stringClass;

  /**
   * Leaves ref unset; RemoteObject deserialization supplies it when a stub arrives from the
   * server.
   */
  public RpcCommandServerImpl_Stub()
  {
  }

  /**
   * Every method routes its calls through this reference.
   */
  public RpcCommandServerImpl_Stub(RemoteRef ref)
  {
    super(ref);
  }

  /**
   * The event is written with writeObject, so a non-serializable event fails as an IOException and
   * is reported as MarshalException.
   */
  public void broadcastEvent(PortalEvent event) throws RemoteException
  {
    try {
      if (useNewInvoke) {
        // This hash must equal the one the skeleton maps to operation 0, or the server rejects the
        // call as an invalid method hash.
        this.ref.invoke(this, $method_broadcastEvent_0, new Object[] { event }, 7123922022546185371L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 0, 5235685329853076975L);
        try {
          ObjectOutput out = call.getOutputStream();
          out.writeObject(event);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        // invoke sends the call and waits for the server's reply; done then releases the call's
        // resources.
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      // RemoteException and RuntimeException are rethrown unchanged so callers see the server's
      // own failure types.
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      // Catches any other checked exception, which the interface method does not declare, so it
      // has to be wrapped.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void deleteFile(long objectKey) throws RemoteException
  {
    try {
      if (useNewInvoke) {
        // Primitive arguments are boxed to fit the Object array; on the numbered path the same
        // value is written raw with writeLong.
        this.ref.invoke(this, $method_deleteFile_1, new Object[] { new Long(objectKey) }, -7633815382921085388L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 1, 5235685329853076975L);
        try {
          ObjectOutput out = call.getOutputStream();
          // Written with writeLong to match the skeleton's readLong; the two primitive types must
          // agree.
          out.writeLong(objectKey);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void deleteSearchStub(String uid) throws RemoteException
  {
    try {
      if (useNewInvoke) {
        this.ref.invoke(this, $method_deleteSearchStub_2, new Object[] { uid }, -2042739291334142360L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 2, 5235685329853076975L);
        try {
          ObjectOutput out = call.getOutputStream();
          out.writeObject(uid);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void generateSearchStub(String uid, boolean isNew) throws RemoteException
  {
    try {
      if (useNewInvoke) {
        // Argument order in the array must match the parameter order of the Method looked up in
        // the static block.
        this.ref.invoke(this, $method_generateSearchStub_3, new Object[] { uid, new Boolean(isNew) }, 4805593945067488481L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 3, 5235685329853076975L);
        try {
          ObjectOutput out = call.getOutputStream();
          out.writeObject(uid);
          // The boolean follows the String, matching the skeleton's read order.
          out.writeBoolean(isNew);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void newMain() throws RemoteException
  {
    try {
      if (useNewInvoke) {
        // Methods without parameters pass null instead of an empty argument array.
        this.ref.invoke(this, $method_newMain_4, null, 7219844476759411355L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 4, 5235685329853076975L);
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public String performSearch(String query) throws RemoteException
  {
    try {
      if (useNewInvoke) {
        // The reflective invoke returns the unmarshalled result as an Object, so it is cast back
        // to String.
        return (String)this.ref.invoke(this, $method_performSearch_5, new Object[] { query }, -4795392213123811143L);
      }
      RemoteCall call = this.ref.newCall(this, operations, 5, 5235685329853076975L);
      try {
        ObjectOutput out = call.getOutputStream();
        out.writeObject(query);
      } catch (IOException e) {
        throw new MarshalException("error marshalling arguments", e);
      }
      this.ref.invoke(call);
      try
      {
        // The result is read from the call only after invoke returns.
        ObjectInput in = call.getInputStream();
        String result = (String)in.readObject();

        return result; } catch (IOException e) { throw new UnmarshalException("error unmarshalling return", e);
      } catch (ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling return", e);
      } finally {
        // done runs in finally, so the call is released whether reading the result succeeds or
        // fails.
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void ping(int serverKey) throws RemoteException
  {
    try {
      if (useNewInvoke) {
        this.ref.invoke(this, $method_ping_6, new Object[] { new Integer(serverKey) }, 2124964120048105327L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 6, 5235685329853076975L);
        try {
          ObjectOutput out = call.getOutputStream();
          // writeInt pairs with the skeleton's readInt for operation 6.
          out.writeInt(serverKey);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void reloadGlobal() throws RemoteException
  {
    try {
      if (useNewInvoke) {
        this.ref.invoke(this, $method_reloadGlobal_7, null, -4459085770671498845L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 7, 5235685329853076975L);
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void sendMessage(String message, long objectKey, boolean isUser, boolean isSystemMessage) throws RemoteException
  {
    try {
      if (useNewInvoke) {
        // Three primitives are boxed here, while the numbered path below writes them raw in the
        // same order.
        this.ref.invoke(this, $method_sendMessage_8, new Object[] { message, new Long(objectKey), new Boolean(isUser), new Boolean(isSystemMessage) }, -2275582669567549674L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 8, 5235685329853076975L);
        try {
          ObjectOutput out = call.getOutputStream();
          // Write order String, long, boolean, boolean is the contract with the skeleton's reads
          // for operation 8.
          out.writeObject(message);
          out.writeLong(objectKey);
          out.writeBoolean(isUser);
          out.writeBoolean(isSystemMessage);
        } catch (IOException e) {
          throw new MarshalException("error marshalling arguments", e);
        }
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void updateGroupTree() throws RemoteException
  {
    try {
      if (useNewInvoke) {
        this.ref.invoke(this, $method_updateGroupTree_9, null, 7386658175393216500L);
      } else {
        RemoteCall call = this.ref.newCall(this, operations, 9, 5235685329853076975L);
        this.ref.invoke(call);
        this.ref.done(call);
      }
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (RemoteException e) {
      throw e;
    } catch (Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  // Use the reflective RemoteRef.invoke form when available, otherwise fall back to operation numbers
  static
  {
    try
    {
      // Resolves the RemoteRef interface so its methods can be probed.
      Class refClass = remoteRefClass != null ? remoteRefClass : (remoteRefClass = loadClass("java.rmi.server.RemoteRef"));

      Class[] invokeParams = new Class[4];
      invokeParams[0] = remoteClass != null ? remoteClass : (remoteClass = loadClass("java.rmi.Remote"));
      invokeParams[1] = methodClass != null ? methodClass : (methodClass = loadClass("java.lang.reflect.Method"));
      // The array type is named by its JVM descriptor, since Class.forName needs that form to load
      // the Object array type.
      invokeParams[2] = objectArrayClass != null ? objectArrayClass : (objectArrayClass = loadClass("[Ljava.lang.Object;"));
      invokeParams[3] = Long.TYPE;

      // Throws NoSuchMethodException if RemoteRef lacks the four-argument invoke; control then
      // skips straight to the catch, so every Method field stays null.
      refClass.getMethod("invoke", invokeParams);
      // Set before the per-method lookups; if any of those lookups later throws
      // NoSuchMethodException, the catch resets it to false, so the reflective path is used only
      // when every Method field is filled.
      useNewInvoke = true;

      Class[] broadcastEventParams = new Class[1];
      broadcastEventParams[0] = portalEventClass != null ? portalEventClass : (portalEventClass = loadClass("com.ca.portal.base.event.PortalEvent"));
      // Methods are looked up on the RpcCommandServer interface, matching the Method objects the
      // server side expects.
      $method_broadcastEvent_0 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("broadcastEvent", broadcastEventParams);

      Class[] deleteFileParams = new Class[1]; deleteFileParams[0] = Long.TYPE;
      $method_deleteFile_1 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("deleteFile", deleteFileParams);

      Class[] deleteSearchStubParams = new Class[1];
      deleteSearchStubParams[0] = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"));
      $method_deleteSearchStub_2 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("deleteSearchStub", deleteSearchStubParams);

      Class[] generateSearchStubParams = new Class[2];
      generateSearchStubParams[0] = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")); generateSearchStubParams[1] = Boolean.TYPE;
      $method_generateSearchStub_3 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("generateSearchStub", generateSearchStubParams);

      Class[] newMainParams = new Class[0];
      $method_newMain_4 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("newMain", newMainParams);

      Class[] performSearchParams = new Class[1];
      performSearchParams[0] = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"));
      $method_performSearch_5 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("performSearch", performSearchParams);

      Class[] pingParams = new Class[1]; pingParams[0] = Integer.TYPE;
      $method_ping_6 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("ping", pingParams);

      Class[] reloadGlobalParams = new Class[0];
      $method_reloadGlobal_7 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("reloadGlobal", reloadGlobalParams);

      Class[] sendMessageParams = new Class[4];
      sendMessageParams[0] = stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")); sendMessageParams[1] = Long.TYPE; sendMessageParams[2] = Boolean.TYPE; sendMessageParams[3] = Boolean.TYPE;
      $method_sendMessage_8 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("sendMessage", sendMessageParams);

      Class[] updateGroupTreeParams = new Class[0];
      $method_updateGroupTree_9 = (rpcCommandServerClass != null ? rpcCommandServerClass : (rpcCommandServerClass = loadClass("com.ca.portal.base.distrib.RpcCommandServer"))).getMethod("updateGroupTree", updateGroupTreeParams);
    }
    catch (NoSuchMethodException e) {
      // Falls back to numbered calls using the operations table.
      useNewInvoke = false;
    }
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error that the
   * NoSuchMethodException catch does not handle, so a missing class makes initialization of this
   * stub fail.
   */
  static Class loadClass(String className) { try { return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
