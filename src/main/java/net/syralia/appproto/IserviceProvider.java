package net.syralia.appproto;

// *************************************************************
/**
 * A service provider: the servlet that a <code>ServiceDOM</code> POSTs to.
 * The library's caller implements it.
 */
// *************************************************************
public interface IserviceProvider
   {
   /**
     * Returns the provider's name.
     */
   public String getName();

   /**
     * Returns the provider's HTTP URL.
     */
   public String getURL();
   } //end interface IserviceProvider
