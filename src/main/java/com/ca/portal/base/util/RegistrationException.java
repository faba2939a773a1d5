package com.ca.portal.base.util;

import com.ca.portal.base.api.PortalException;

/** This class is used by the portal registration.
 */
public class RegistrationException extends PortalException {
   /**
   Default Constructor
   */
   public RegistrationException() {
   }

   /**
   Constructor to create a RegistrationException with a detailed
   message.
   @param message the message to be set.
   */
   public RegistrationException(String message) {
      // The message is kept by PortalException.
      super(message);
   }
}
