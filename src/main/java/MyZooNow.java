/**
 * Adds nothing: every member is inherited from RemoteMidlet.
 */
public class MyZooNow extends RemoteMidlet 
{ 

}
