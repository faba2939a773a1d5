/*
 * Server-side dispatcher for the remote command interface. For each incoming RemoteCall it works
 * out which of ten operations is requested, reads that operation's arguments from the call's input
 * stream, runs the matching method on the RpcCommandServerImpl, then opens the result stream and
 * writes back a value for performSearch, the one method that returns something. The operation
 * order, per-method hashes and argument order must match RpcCommandServerImpl_Stub exactly,
 * because both sides agree only through these values. Failures while reading arguments become
 * UnmarshalException, and failures while writing results become MarshalException.
 */
package com.ca.portal.base.distrib;

import com.ca.portal.base.event.PortalEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class RpcCommandServerImpl_Skel
  implements Skeleton
{
  /**
   * The position of each entry is its operation number, 0 to 9; the switch in dispatch and the
   * stub's newCall indexes depend on this order, so reordering entries would route calls to the
   * wrong method.
   */
  private static final Operation[] operations = { new Operation("void broadcastEvent(com.ca.portal.base.event.PortalEvent)"), new Operation("void deleteFile(long)"), new Operation("void deleteSearchStub(java.lang.String)"), new Operation("void generateSearchStub(java.lang.String, boolean)"), new Operation("void newMain()"), new Operation("java.lang.String performSearch(java.lang.String)"), new Operation("void ping(int)"), new Operation("void reloadGlobal()"), new Operation("void sendMessage(java.lang.String, long, boolean, boolean)"), new Operation("void updateGroupTree()") };

  /**
   * Same value that dispatch compares literally and that the stub sends with every numbered call.
   */
  private static final long interfaceHash = 5235685329853076975L;

  /**
   * Resolves an operation index from either the per-method hash or the operation number,
   * unmarshals the arguments, invokes the implementation and acknowledges the call. Exceptions
   * thrown by the implementation method itself are not caught here and leave dispatch unchanged.
   */
  public void dispatch(Remote remote, RemoteCall call, int opnum, long hash)
    throws Exception
  {
    int op;
    // A negative operation number means the caller identifies the method by its hash
    if (opnum < 0) {
      // Each hash maps to the same index as its entry in operations. An unknown hash is rejected
      // before any arguments are read or any method runs.
      if (hash == 7123922022546185371L)
        op = 0;
      else if (hash == -7633815382921085388L)
        op = 1;
      else if (hash == -2042739291334142360L)
        op = 2;
      else if (hash == 4805593945067488481L)
        op = 3;
      else if (hash == 7219844476759411355L)
        op = 4;
      else if (hash == -4795392213123811143L)
        op = 5;
      else if (hash == 2124964120048105327L)
        op = 6;
      else if (hash == -4459085770671498845L)
        op = 7;
      else if (hash == -2275582669567549674L)
        op = 8;
      else if (hash == 7386658175393216500L)
        op = 9;
      else
        throw new UnmarshalException("invalid method hash");
    }
    else {
      // An operation number is accepted only when the caller's interface hash matches; a number
      // outside 0 to 9 still falls through to the default branch.
      if (hash != 5235685329853076975L)
        throw new SkeletonMismatchException("interface hash mismatch");
      op = opnum;
    }
    // Throws ClassCastException if the exported object is not an RpcCommandServerImpl.
    RpcCommandServerImpl impl = (RpcCommandServerImpl)remote;
    switch (op) {
    case 0:
      PortalEvent event;
      try {
        ObjectInput in = call.getInputStream();
        event = (PortalEvent)in.readObject();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } catch (ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        // Released in finally, so the input stream is freed even when reading fails, and always
        // before the implementation runs.
        call.releaseInputStream();
      }
      impl.broadcastEvent(event);
      try {
        // For void methods nothing is written, but the result stream must still be opened with
        // true to signal a normal return to the caller.
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 1:
      long fileArg;
      try {
        ObjectInput in = call.getInputStream();
        fileArg = in.readLong();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      }
      finally {
        call.releaseInputStream();
      }
      impl.deleteFile(fileArg);
      try {
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 2:
      String deleteStubArg;
      try {
        ObjectInput in = call.getInputStream();
        deleteStubArg = (String)in.readObject();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } catch (ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      impl.deleteSearchStub(deleteStubArg);
      try {
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 3:
      String genStubArg;
      boolean genStubIsNew; try {
        ObjectInput in = call.getInputStream();
        // The String is read before the boolean because that is the order in which the stub writes
        // them.
        genStubArg = (String)in.readObject();
        genStubIsNew = in.readBoolean();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } catch (ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      impl.generateSearchStub(genStubArg, genStubIsNew);
      try {
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 4:
      // No arguments to read, but the input stream still has to be released before the result
      // stream is requested.
      call.releaseInputStream();
      impl.newMain();
      try {
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 5:
      String searchArg;
      try {
        ObjectInput in = call.getInputStream();
        searchArg = (String)in.readObject();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } catch (ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      String searchResult = impl.performSearch(searchArg);
      try {
        ObjectOutput out = call.getResultStream(true);
        // The only branch that writes a return value; the stub reads it back with readObject.
        out.writeObject(searchResult);
      } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 6:
      int pingArg;
      try {
        ObjectInput in = call.getInputStream();
        pingArg = in.readInt();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      }
      finally {
        call.releaseInputStream();
      }
      impl.ping(pingArg);
      try {
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 7:
      call.releaseInputStream();
      impl.reloadGlobal();
      try {
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 8:
      String msgText;
      long msgObjectKey;
      boolean msgIsUser;
      boolean msgIsSystemMessage; try {
        ObjectInput in = call.getInputStream();
        // Reads String, long, boolean, boolean in the stub's write order; swapping the two boolean
        // reads would silently swap the user and system-message flags.
        msgText = (String)in.readObject();
        msgObjectKey = in.readLong();
        msgIsUser = in.readBoolean();
        msgIsSystemMessage = in.readBoolean();
      } catch (IOException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } catch (ClassNotFoundException e) {
        throw new UnmarshalException("error unmarshalling arguments", e);
      } finally {
        call.releaseInputStream();
      }
      impl.sendMessage(msgText, msgObjectKey, msgIsUser, msgIsSystemMessage);
      try {
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    case 9:
      call.releaseInputStream();
      impl.updateGroupTree();
      try {
        call.getResultStream(true); } catch (IOException e) {
        throw new MarshalException("error marshalling return", e);
      }
      break;
    default:
      // Reached when a non-negative operation number lies outside 0 to 9.
      throw new UnmarshalException("invalid method number");
    }
  }

  public Operation[] getOperations()
  {
    // Returns a copy so callers cannot alter the shared static table.
    return operations.clone();
  }
}
