package net.syralia.appproto;

// *************************************************************
/**
 * A service operation that a <code>ServiceDOM</code> sends its request to.
 * The library's caller implements it.
 */
// *************************************************************
public interface IserviceOperation
   {
   /**
     * Returns the provider that offers this operation.
     */
   public IserviceProvider getServiceProvider();

   /**
     * Returns the operation's name, sent as the SERVICE of the request.
     */
   public String getName();
   } //end interface IserviceOperation
