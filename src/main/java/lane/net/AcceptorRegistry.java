/*
 * Looks up a named lane acceptor and hands it an accepted core.
 */
package lane.net;

interface AcceptorRegistry {

  public LaneAcceptor findAcceptor(String name) ;

  public void deliver(LaneCore core, LaneAcceptor acceptor) ;
}
