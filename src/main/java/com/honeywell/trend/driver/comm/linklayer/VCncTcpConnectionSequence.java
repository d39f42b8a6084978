/*
 * Runs the multi-step handshake that brings a TCP virtual CNC link from unknown to connected, one
 * request at a time, with each step started from the async completion handler of the previous one.
 * Step 1 sends an overview request and reads a capability byte. That byte chooses either step 2,
 * an authentication exchange that ends with switching the link onto an SSH port-forwarding client,
 * or a direct jump to step 3. Step 3 reads the local CNC details and the local LAN map, and step 4
 * reads the LAN details only if an internetwork device is present. The CNC and LAN addresses and
 * the encryption flags gathered along the way are kept in instance fields and combined at
 * completion. Every failure path ends in a call to the vcnc's connectionSequenceHasFailed, and the
 * single success path ends in connectionSequenceHasSucceeded.
 */
package com.honeywell.trend.driver.comm.linklayer;

import com.honeywell.trend.driver.comm.ResponseMessage;
import com.honeywell.trend.driver.comm.Timeouts;
import com.honeywell.trend.driver.comm.TrendDeviceAddress;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalCncDetailsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalCncDetailsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanDetailsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanDetailsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanMapRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.LocalLanMapResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsBlast;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.OverviewCommsResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.VCncEncryptionFirstRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.VCncEncryptionFirstResponse;
import com.honeywell.trend.driver.comm.linklayer.messaging.VCncEncryptionSecondRequest;
import com.honeywell.trend.driver.comm.linklayer.messaging.VCncEncryptionSecondResponse;
import com.honeywell.trend.driver.comm.linklayer.security.BVCncSecurityState;
import com.honeywell.trend.driver.comm.linklayer.security.ISshClientSessionHolder;
import com.honeywell.trend.driver.comm.linklayer.security.SecureVCncUtils;
import com.honeywell.trend.driver.comm.linklayer.security.VCncSshClientFactory;
import com.honeywell.trend.driver.comm.support.InvalidOperationException;
import com.honeywell.trend.driver.core.BTrendSystemType;
import com.honeywell.trend.driver.core.TrendContextualisedLogger;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.baja.security.BPassword;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.util.Lexicon;

/**
 * Implements Runnable so the whole sequence can be started with run(), which returns as soon as
 * the first request is queued while the later steps continue on the futures' completion threads.
 */
public class VCncTcpConnectionSequence implements Runnable
{
    /**
     * Captures the vcnc's logger and communicator once, so all steps share the same channel and
     * the same log context.
     */
    protected VCncTcpConnectionSequence(BTcpVirtualCnc2 vcnc, BTrendSystemType systemType)
    {
        this.vcnc = vcnc;
        this.systemType = systemType;
        log = vcnc.getLog();

        // The communicator is cast to the VcncCommunicator type to switch on immediate dispatch,
        // so the constructor throws ClassCastException for any other communicator type.
        comm = vcnc.getCommunicator();
        ((BVirtualCnc2.VcncCommunicator)comm).setImmediateDispatch();
    }

    @Override
    public void run()
    {
        // Any exception thrown while starting is only logged at FINEST, so a failure here is not
        // reported through connectionFailed.
        try
        {
            if (log.isLoggable(Level.FINEST))
                log.finest("Starting TCP connection sequence...");

            // Clears the vCNC address to TrendDeviceAddress.NULL before anything else, so a stale
            // address is not kept if the sequence fails. A real address is set again only in
            // processTrendAddressUpdate.
            vcnc.determindVCncAddress(TrendDeviceAddress.NULL);
            runStep1();
        }
        catch(Exception ex)
        {
            if (log.isLoggable(Level.FINEST))
                log.log(Level.FINEST, "An unexpected error occurred while starting the vCNC connection sequence.", ex);
        }
    }



    /**
     * Asks the vCNC for its overview data and derives the eight-bit, encryption and
     * anonymous-authentication flags from the fifth character of the reply frame. It then chooses
     * the next step: failure if encryption is enforced with no users, step 2 if encryption is
     * supported, and step 3 otherwise.
     */
    private void runStep1()  // Assess capabilities of vCNC.
    {
        vcnc.setConnectionState(BVCncConnectionStateEnum.assessingCapabilities);
        final OverviewCommsRequest request = new OverviewCommsRequest();

        if (log.isLoggable(Level.FINEST))
            log.finest("Requesting vCNC overview (w)...");

        // Allows 5000 ms for dispatch and 5000 ms for the reply, with up to two attempts before
        // the future completes exceptionally.
        Timeouts timeouts = new Timeouts(DEFAULT_CONNECTION_MSG_DISPATCH_TIMEOUT, DEFAULT_CONNECTION_MSG_RESPONSE_TIMEOUT);
        final int maxAttempts = 2;
        CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.URGENT, request, timeouts, maxAttempts);
        future.thenApply( response ->
        {
            if (response.isSYN() || response.isNAK())
            {
                if (log.isLoggable(Level.FINEST))
                    log.finest("Received unexpected SYN / NAK with vCNC overview comms during connection.");
                
                connectionFailed(LEX.get("vcnc.errorCncPollFailed"));
                return (Void)null;
            }

            // The cast assumes that the communicator pairs an OverviewCommsRequest with an
            // OverviewCommsResponse.
            OverviewCommsResponse wCommsResponse = (OverviewCommsResponse)response;
            wCommsResponse.extractDataFields();

            if (log.isLoggable(Level.FINEST))
                log.finest("Received vCNC overview comms response " + response.toDebugString());

            // Send on raw vCNC data.
            vcnc.setCncWPollResponse(response.getDataFieldBytes());

            // The check requires a frame longer than four characters, which guarantees that the
            // charAt(4) reads in the capability helpers below stay in range.
            if (!hasVCncOperatingProfileData(response.getFrameAsString()))  // If we can't read basic 'operating profile' stuff then fail the connection.
            {
                if (log.isLoggable(Level.FINEST))
                    log.finest("Failed to obtain vCNC capabilities from overview response.");

                connectionFailed(LEX.get("vcnc.errorCncPollFailed"));
            }
            else
            {
                String datafield = response.getFrameAsString();

                // All of these helpers read the same character. For example, a value of 5 gives
                // 5&1 = 1, so eight-bit is on, and 5&6 = 4, so encryption is supported, the state
                // is enforcedWithUsers and anonymous authentication is off.
                boolean eightBit = isEightBitSupported(datafield);  // use eight-bit messages
                boolean secureCapable = isEncryptionSupported(datafield);        // vCNC does support secure communications
                // Derived from the same masked bits as secureCapable, so a notSecure state always
                // goes with useEncryption being false.
                BVCncSecurityState securityState = getSecurityStateFromResponse(datafield);
                vcnc.setSecurityState(securityState);                                           // keep track of security state of vCNC
                // Both flags must be set here, before runStep2 is reached, because getCncUserName
                // and getCncPassword and the SSH client creation read them later.
                useEncryption = secureCapable;
                // True only when the masked bits equal 2, which is also the only
                // encryption-capable value that getSecurityStateFromResponse maps to notEnforced.
                useAnonymousAuthentication = shouldUseAnonymousAuthentication(datafield);

                if (log.isLoggable(Level.FINEST))
                {
                    StringBuilder capabilitiesMsg = new StringBuilder("Got vCNC capabilities: ");

                    if (eightBit) capabilitiesMsg.append("Eight bit communications are supported.");
                    if (secureCapable)
                    {
                        if (capabilitiesMsg.length() > 0) capabilitiesMsg.append(' ');
                        capabilitiesMsg.append("Encryption is supported.");
                    }
                    if (securityState.equals(BVCncSecurityState.enforcedNoUsers))
                    {
                        if (capabilitiesMsg.length() > 0) capabilitiesMsg.append(' ');
                        capabilitiesMsg.append("Encryption is enforced - no users present.");
                    }
                    else if (securityState.equals(BVCncSecurityState.enforcedWithUsers))
                    {
                        if (capabilitiesMsg.length() > 0) capabilitiesMsg.append(' ');
                        capabilitiesMsg.append("Encryption is enforced - users present.");
                    }

                    log.finest(capabilitiesMsg.toString());
                }

                // Records the reply's source address as a provisional CNC address. Step 3 may
                // overwrite it with the address the CNC reports for itself.
                readCncAddress(response.getSourceAddr());
                // The operational mode is updated before any later request is sent, so the next
                // steps use the negotiated eight-bit and encryption settings.
                vcnc.updateOperationalMode(eightBit, useEncryption);

                // An enforcedNoUsers state also has encryption supported, so this test must come
                // before the useEncryption branch or step 2 would be attempted.
                if (securityState.equals(BVCncSecurityState.enforcedNoUsers))
                {
                    if (log.isLoggable(Level.INFO))
                        log.info("This device requires Secure vCNC communications but no CNC users are configured.");

                    connectionFailed(LEX.get("vcnc.errorNoUsers"));
                }
                else if (useEncryption)
                    runStep2();
                else
                    runStep3();
            }

            return (Void)null;
        })
        .exceptionally( err ->
        {
            // This runs for a timeout, for exhausted attempts, or for an exception thrown inside
            // the thenApply handler above, such as a failed cast.
            if (log.isLoggable(Level.FINEST))
                log.finest(String.format("Failed to read vCNC overview comms, the message timed out (error %s).", err));

            connectionFailed(LEX.get("vcnc.errorCncPollFailed"));

            return (Void)null;
        });
    }
    


    /**
     * Sends the first authentication message, built from the chosen user name. If the reply passes
     * the protocol and nonce checks, handleFirstAuthenticationResponse sends the second message
     * and completes the tunnel switch.
     */
    private void runStep2()  // Initiate encryption
    {
        vcnc.setConnectionState(BVCncConnectionStateEnum.securingConnection);
        // getCncUserName throws InvalidOperationException when a non-IQ4 vcnc has no
        // BVirtualCncConnectionManager2 parent. The exception is not caught here, so it reaches
        // run() and is only logged.
        String username = getCncUserName();
        // An empty user name is allowed only for iq4AndEarlier systems. Any other system type
        // fails here before any message is sent.
        if (username.isEmpty() && !systemType.equals(BTrendSystemType.iq4AndEarlier))
        {
            if (log.isLoggable(Level.INFO))
                log.info("System account credentials are not configured for CNC authentication. Anonymous authentication is not supported for this system type.");

            connectionFailed(LEX.get("vcnc.errorNoSystemAccountSpecified"));
            return;
        }
        final VCncEncryptionFirstRequest request = VCncEncryptionFirstRequest.make(username);

        if (log.isLoggable(Level.FINEST))
            log.finest("Sending first encryption request message...");

        // The reply timeout is 10000 ms instead of the usual 5000, and there is only one attempt,
        // so a single lost reply fails the step outright.
        final Timeouts timeouts = new Timeouts(DEFAULT_CONNECTION_MSG_DISPATCH_TIMEOUT, 10000);
        final int maxAttempts = 1;
        CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.URGENT, request, timeouts, maxAttempts);
        future.thenApply( response ->
        {
            try
            {
                if (response.isNAK() == false)
                {
	                if (log.isLoggable(Level.FINEST))
	                	log.finest("Received first encryption request reply.");
                    
                    // A false return covers a protocol mismatch, a bad nonce or a failure to build
                    // or send the second request. Each of these leads to an authentication-failure
                    // report.
                    if (!handleFirstAuthenticationResponse(request, (VCncEncryptionFirstResponse)response))
                        authenticationFailed(SecureVCncUtils.getAuthenticationFailureMessage(response));
                }
                else
                {
                    if (log.isLoggable(Level.INFO))
                        log.info("Received NAK for first encryption request message.");

                    authenticationFailed(SecureVCncUtils.getAuthenticationFailureMessage(response));
                }
            }
            catch(Exception ex)
            {
                if (log.isLoggable(Level.FINEST))
                    log.log(Level.FINEST, "Exception when handling first encryption response.", ex);

                // Covers exceptions from the handler itself, for example a reply that is not a
                // VCncEncryptionFirstResponse and fails the cast.
                connectionFailed(getExceptionErrorMessage(ex));
            }
            

            return (Void)null;
        })
        .exceptionally( err ->
        {
            if (log.isLoggable(Level.FINEST))
            	log.finest(String.format("First encryption request failed (error = %s).", err));
            
            connectionFailed(LEX.get("vcnc.errorSecurityMsgFailed"));

            return (Void)null;
        });
    }

    /**
     * Checks that the server supports the expected protocol and that its nonce matches the first
     * request. It then computes and sends the second request inside a privileged block. It returns
     * true as soon as the second request has been queued, and the outcome of that request is
     * handled entirely by its own callbacks.
     */
    private boolean handleFirstAuthenticationResponse(VCncEncryptionFirstRequest firstRequest, VCncEncryptionFirstResponse firstResponse)
    {
        if (!SecureVCncUtils.serverSupportsAuthenticationAndSsh(firstResponse))
        {
            if (log.isLoggable(Level.INFO))
                log.info("The vCNC does not support the expected authentication protocol. Please check the device's firmware version is compatible with this driver version.");

            return false;
        }

        // The nonce check compares the reply against the request object that was sent, so the same
        // firstRequest instance must be passed through from runStep2.
        if (!SecureVCncUtils.hasValidNonce(firstRequest, firstResponse))
        {
            if (log.isLoggable(Level.WARNING))
                log.warning("Authentication nonce data does not match expected value.");
            
            return false;
        }
        
        try
        {
            // Runs under doPrivileged so that the password is read and the second message is
            // computed with this code's own permissions. Checked exceptions come back wrapped in
            // PrivilegedActionException and are caught below.
            AccessController.doPrivileged(
                new PrivilegedExceptionAction<Void>() 
                {
                    public Void run() throws Exception
                    {
                        // The password is read inside the privileged action, and the value is used
                        // only to build the second request.
                        String password = getCncPassword();

                        // The ticks are measured around the make call only, so the logged duration
                        // is the time taken to compute the second message.
                        long startTicks = Clock.ticks();

                        final int keyVersionNumber = 1;
                        // The second request is derived from both first messages and the password.
                        // It also supplies the SSH password that is later given to the SSH client
                        // factory.
                        final VCncEncryptionSecondRequest request = VCncEncryptionSecondRequest.make(firstRequest, firstResponse, keyVersionNumber, password);

                        long finishTicks = Clock.ticks();

                        if (log.isLoggable(Level.FINEST))
                        {
                            BRelTime duration = BRelTime.make(finishTicks - startTicks);
                            log.finest(String.format("Sending second encryption request message. Took %s to compute it.", duration));
                        }

                        final int maxAttempts = 1;
                        Timeouts timeouts = new Timeouts(DEFAULT_CONNECTION_MSG_DISPATCH_TIMEOUT, 10000);

                        // One attempt with a 10000 ms reply timeout, the same as the first
                        // encryption message.
                        CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.URGENT, request, timeouts, maxAttempts);
                        future.thenApply( response ->
                        {
                            if (log.isLoggable(Level.FINEST))
                                log.finest("Received second encryption request reply.");

                            try
                            {
                                if (response.isNAK() == false)
                                {
                                    VCncEncryptionSecondResponse hashCommsResponse = (VCncEncryptionSecondResponse)response;
                                    // Succeeds only if the server reports success and its proof
                                    // matches the one expected from this request.
                                    if (handleSecondAuthenticationResponse(request, hashCommsResponse))
                                    {
                                        // The SSH ports and the user name come from the server's
                                        // second reply, while the host is the vcnc's existing
                                        // remote address.
                                        ISshClientSessionHolder sshClient = 
                                        VCncSshClientFactory.makeSshClient(vcnc.getRemoteAddress(), hashCommsResponse.getSshPort(), hashCommsResponse.getSshForwardingPort(), 
                                                    hashCommsResponse.getSshUserName(), request.getSshPassword(), useAnonymousAuthentication, vcnc.getLog());

                                        // The link is handed over to the SSH forwarding client
                                        // before step 3, so the remaining requests travel through
                                        // the tunnel.
                                        if ((sshClient == null) || !vcnc.switchToPortForwardingSshConnection(sshClient))
                                        {
                                            try
                                            {
                                                sshClient.close();
                                            }
                                            catch(Exception ex)
                                            {
                                                // ignore
                                            }

                                            connectionFailed(LEX.get("vcnc.errorTunnelFailed"));
                                        }
                                        else
                                            runStep3();
                                    }
                                    else
                                        authenticationFailed(SecureVCncUtils.getAuthenticationFailureMessage(response));
                                }   
                                else
                                {
                                    if (log.isLoggable(Level.INFO))
                                        log.info("Received NAK for second encryption request message.");

                                    authenticationFailed(SecureVCncUtils.getAuthenticationFailureMessage(response));
                                }
                            }
                            catch(Exception ex)
                            {
                                if (log.isLoggable(Level.FINEST))
                                    log.log(Level.FINEST, "Exception when handling second encryption response.", ex);

                                connectionFailed(getExceptionErrorMessage(ex));
                            }
                      
                            return (Void)null;
                        })
                        .exceptionally( err -> 
                        {
                            if (log.isLoggable(Level.FINEST))
                                log.finest(String.format("Second encryption request failed. Reason = %s.", err));

                            connectionFailed(LEX.get("vcnc.errorSecurityMsgFailed"));

                            return (Void)null;
                        });

                        // The privileged action has no result to return, and control comes back to
                        // the caller before the second reply arrives.
                        return null;
                    }
                }
                );

            return true;
        }
        catch(Exception ex)
        {
            // The error is reported here with its own message before false is returned. The caller
            // then also reports an authentication failure.
            if (log.isLoggable(Level.FINEST))
                log.log(Level.FINEST, "Failed to handle first authentication response.", ex);

            connectionFailed(getExceptionErrorMessage(ex));
            return false;
        }
    }

    /**
     * Both checks must pass. The server proof is checked only when isSuccess is true.
     */
    private static boolean handleSecondAuthenticationResponse(VCncEncryptionSecondRequest secondRequest, VCncEncryptionSecondResponse secondResponse) throws Exception
    {
        if (!secondResponse.isSuccess()) return false;
        if (!SecureVCncUtils.hasValidServerProof(secondRequest, secondResponse)) return false;

        return true;
    }

    
    
    // Get CNC user name. 
    // Anonymous authentication is only used for transient connection checks and IQ4 and earlier units. 
    private String getCncUserName()
    {
    	// Transient connection checks and IQ4-or-earlier units use the vcnc's own user, or the
    	// literal "anonymous" when the capability byte asked for anonymous authentication. All
    	// other systems use the supervisor account of the parent manager.
    	if (vcnc.isTransientConnectionCheckCnc() || systemType.equals(BTrendSystemType.iq4AndEarlier))
            return useAnonymousAuthentication ? "anonymous" : vcnc.getCncUser();
        else
        {
        	// Supervisor credentials are available only when the parent is a
        	// BVirtualCncConnectionManager2, so any other parent ends in the exception below.
        	if (vcnc.getParent() instanceof BVirtualCncConnectionManager2)
        	{
	        	BVirtualCncConnectionManager2 cncManager = (BVirtualCncConnectionManager2)vcnc.getParent();
	            return cncManager.getSupervisorUser();                 // Use 'Supervisor' credentials
        	}

        	throw new InvalidOperationException("Unable to obtain device account name for IQ5 system");
        }
    }

    // Get CNC user password. 
    // Anonymous authentication is only used for transient connection checks and IQ4 and earlier units. 
    private String getCncPassword() throws PrivilegedActionException, InvalidOperationException
    {
        // Uses the same branch rules as getCncUserName, so the user name and the password always
        // come from the same account source.
        return AccessController.doPrivileged(
            new PrivilegedExceptionAction<String>() 
            {
                public String run() throws Exception
                {
                    // An unset (default) vcnc password is sent as an empty string.
                    if (vcnc.isTransientConnectionCheckCnc() || systemType.equals(BTrendSystemType.iq4AndEarlier))
                        return useAnonymousAuthentication ? "anonymous" : (vcnc.getCncPassword().isDefault() ? "" : vcnc.getCncPassword().getValue());
                    else
                    {
                        if (vcnc.getParent() instanceof BVirtualCncConnectionManager2)
                        {
                            BVirtualCncConnectionManager2 cncManager = (BVirtualCncConnectionManager2)vcnc.getParent();

                            BPassword password = cncManager.getSupervisorCredentials(); // Use 'Supervisor' credentials

                            // An unset supervisor password produces a warning and an empty string,
                            // so the failure shows up only later as an authentication rejection.
                            if (password.isDefault())
                            {
                                if (log.isLoggable(Level.WARNING))
                                    log.warning("Supervisor app key is not set for IQ5 system, authentication will not work.");
                                
                                return "";
                            }

                            return password.getValue();
                        }

                        throw new InvalidOperationException("Unable to obtain device account app key for IQ5 system");
                    }
                }
            });
    }

    

    /**
     * Reads the local CNC's own details and takes its device address. Through thenCompose it then
     * runs readLocalLanMap, which decides between step 4 and direct completion.
     */
    private void runStep3()  // Read details of local Cnc.
    {
        vcnc.setConnectionState(BVCncConnectionStateEnum.readingCncDetails);
        LocalCncDetailsRequest request = new LocalCncDetailsRequest();
        
        if (log.isLoggable(Level.FINEST))
            log.finest("Requesting details for local CNC...");

        // Two attempts with 5000 ms dispatch and 5000 ms reply timeouts, the same as step 1.
        final int maxAttempts = 2;
        Timeouts timeouts = new Timeouts(DEFAULT_CONNECTION_MSG_DISPATCH_TIMEOUT, DEFAULT_CONNECTION_MSG_RESPONSE_TIMEOUT);
        CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.URGENT, request, timeouts, maxAttempts);
        // The LAN map is requested only after this handler returns true. If the handler or the
        // request fails, thenCompose is skipped and the exceptionally handler below reports the
        // failure instead; a failure reported by the handler returns false.
        future.thenApply( response ->
        {
            if (response.isSYN() || response.isNAK())
            {
                if (log.isLoggable(Level.FINEST))
                    log.finest("Unexpected SYN / NAK with Local CNC Details");
                
                connectionFailed(LEX.get("vcnc.errorLocalCncDetails"));
                return false;
            }

            LocalCncDetailsResponse cncResponse = (LocalCncDetailsResponse)response;
            cncResponse.extractDataFields();

            // A device address of -1 means that the reply did not yield an address.
            if (cncResponse.getDeviceAddress() == -1)
            {
                if (log.isLoggable(Level.FINEST))
                    log.finest("Could not determine address of local CNC.");
                
                connectionFailed(LEX.get("vcnc.errorLocalCncDetails"));
                return false;
            }
            
            // Replaces the address taken from step 1's source address, and readCncAddress also
            // pushes the new value to the vcnc.
            readCncAddress(cncResponse.getDeviceAddress());

            if (log.isLoggable(Level.FINEST))
                log.finest("vCNC s/w version = " + cncResponse.getVersionNumber() + ", network ok = " + cncResponse.getNetworkIsOk() + '.');
            
            if (log.isLoggable(Level.FINEST))
                log.finest("Requesting local LAN map...");

            return true;
        })
        .thenCompose( ok -> ok ? readLocalLanMap() : CompletableFuture.<Void>completedFuture(null))
        .exceptionally( err ->
        {
            if (log.isLoggable(Level.FINEST))
                log.finest("Timed out reading local CNC details.");

            connectionFailed(LEX.get("vcnc.errorLocalCncDetails"));

            return (Void)null;
        });
    }

    /**
     * Returns a future that always completes normally, because its own exceptionally handler turns
     * failures into a connectionFailed call. The enclosing chain in runStep3 therefore sees no
     * exception from this stage.
     */
    private CompletableFuture<Void> readLocalLanMap()
    {
        LocalLanMapRequest request = new LocalLanMapRequest();

        final int maxAttempts = 2;
        // Uses the 20000 ms reply timeout instead of 5000 ms.
        Timeouts timeouts = new Timeouts(DEFAULT_CONNECTION_MSG_DISPATCH_TIMEOUT, DEFAULT_NS_MSG_RESPONSE_TIMEOUT);
        CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.URGENT, request, timeouts, maxAttempts);
        return future.thenApply( response ->
        {
            if (response.isSYN() || response.isNAK())
            {
                if (log.isLoggable(Level.FINEST))
                    log.finest("Unexpected SYN / NAK response for local LAN map.");

                connectionFailed(LEX.get("vcnc.errorLocalLanMap"));
                return (Void)null;
            }

            LocalLanMapResponse lanMapResponse = (LocalLanMapResponse)response;
            lanMapResponse.extractDataFields();

            // When address 126 is in the local network set, step 4 reads the LAN details.
            // Otherwise the LAN address is taken as 0 and the sequence completes.
            if (lanMapResponse.getAddressInLocalNetworkAddressSet((short)126))       // internetwork device address
            {
                if (log.isLoggable(Level.FINEST))
                    log.finest("Detected internetwork device on local LAN. Good message count : " + lanMapResponse.getGoodMessageCount() + " Bad message count : " + lanMapResponse.getBadMessageCount() + '.');

                runStep4();
            }
            else
            {
                if (log.isLoggable(Level.FINEST))
                    log.finest("No internetwork found on local LAN. Good message count : " + lanMapResponse.getGoodMessageCount() + " Bad message count : " + lanMapResponse.getBadMessageCount() + '.');

                // With no internetwork found, the LAN part of the final TrendDeviceAddress is 0.
                // For example, a CNC address of 12 gives (0, 12).
                readLanAddress(0);
                connectionCompleted();
            }

            return (Void)null;
        })
        .exceptionally( err ->
        {
            if (log.isLoggable(Level.FINEST))
                log.finest("Timed out reading local LAN map.");

            connectionFailed(LEX.get("vcnc.errorLocalLanMap"));

            return (Void)null;
        });
    }

    /**
     * Asks for the details of the LAN the CNC is on, using the CNC address found so far, and
     * stores the LAN address that comes back before completing the connection.
     */
    private void runStep4()  // Read details of CNC's LAN
    {
        // Only the low 8 bits of the CNC address are passed to the request.
        LocalLanDetailsRequest request = new LocalLanDetailsRequest((byte)(readCncAddress & 0xFF));
        // The source-from value is set only when a CNC address is known, meaning readCncAddress is
        // no longer the -1 sentinel.
        if (readCncAddress != -1)
            request.setSourceFrom(readCncAddress);

        if (log.isLoggable(Level.FINEST))
            log.finest("Requesting own LAN details...");

        final int maxAttempts = 2;
        Timeouts timeouts = new Timeouts(DEFAULT_CONNECTION_MSG_DISPATCH_TIMEOUT, DEFAULT_NS_MSG_RESPONSE_TIMEOUT);
        CompletableFuture<ResponseMessage> future = comm.requestMessage(TransactionPriority.URGENT, request, timeouts, maxAttempts);
        // whenComplete is used instead of thenApply and exceptionally, so a null response means
        // that the request failed, and err then holds the cause.
        future.whenComplete( (response, err) ->
        {
            // Any exception thrown inside this handler is not reported through connectionFailed,
            // because nothing is chained after whenComplete.
            if (response != null)
            {
                if (response.isSYN() || response.isNAK())
                {
                    if (log.isLoggable(Level.FINEST))
                        log.finest("Unexpected SYN / NAK response when obtaining own LAN details.");

                    connectionFailed(LEX.get("vcnc.errorLocalIncDetails"));
                }
                else
                {
                    LocalLanDetailsResponse lanResponse = (LocalLanDetailsResponse)response;
                    lanResponse.extractDataFields();

                    if (lanResponse.getDeviceAddress() == -1)
                    {
                        if (log.isLoggable(Level.INFO))
                            log.info("Could not determine the adddress of the LAN that the CNC is attached to.");

                        connectionFailed(LEX.get("vcnc.errorLocalIncDetails"));
                    }
                    else
                    {
                        // This LAN address becomes the network part of the address built in
                        // processTrendAddressUpdate.
                        readLanAddress(lanResponse.getDeviceAddress());

                        if (log.isLoggable(Level.FINEST))
                            log.finest("Got own LAN details. Version number = " + lanResponse.getVersionNumber() + ", network ok = " + lanResponse.getNetworkIsOk() + ", lap time (ms) = " + lanResponse.getLapTime() + '.');

                        connectionCompleted();
                    }
                }
            }
            else
            {
                // The failure is reported whether or not err is set. Only the log message depends
                // on err.
                if ((err != null) & log.isLoggable(Level.FINEST))
                    log.finest(String.format("Timed out reading own LAN details (error = %s).", err));

                connectionFailed(LEX.get("vcnc.errorLocalIncDetails"));
            }
        });
    }

    
    
    /**
     * Reports a failure with the authentication reason, which is kept separate from general
     * failures so the vcnc can tell a rejected login from a broken link.
     */
    private void authenticationFailed(String description)
    {
        vcnc.connectionSequenceHasFailed(BVCncConnectionStateEnum.disconnected, BVirtualCnc2.DisconnectionReason.SVCNC_AUTHENTICATION_FAILURE, description);
    }
    
    /**
     * Every non-authentication failure in the sequence ends up here, with disconnected as the
     * resulting state.
     */
    private void connectionFailed(String description)
    {
        vcnc.connectionSequenceHasFailed(BVCncConnectionStateEnum.disconnected, BVirtualCnc2.DisconnectionReason.GENERAL_CONNECTION_FAILURE, description);
    }

    /**
     * Sends the overview write message without waiting for its result, then applies the gathered
     * address and declares success straight away, so a failed send is only logged at FINEST.
     */
    private void connectionCompleted()
    {
        // Send a write comms message to the vCNC before completing the sequence.
        OverviewCommsBlast ocb = new OverviewCommsBlast();

        if (log.isLoggable(Level.FINEST))
            log.finest("Sending w comms write message to vCNC.");

        final int maxAttempts = 1;
        Timeouts timeouts = new Timeouts(DEFAULT_CONNECTION_MSG_DISPATCH_TIMEOUT);

        // One attempt with only a dispatch timeout, because sendMessage expects no reply.
        CompletableFuture<Void> future = comm.sendMessage(TransactionPriority.URGENT, ocb, timeouts, maxAttempts);
        future.exceptionally(err ->
        {
            if (log.isLoggable(Level.FINEST))
            {
                if (err != null)
                    log.finest(String.format("Failed to send w comms write message to vCNC (error = %s).", err));
                else
                    log.finest("w comms sent to vCNC.");
            }

            return (Void)null;
        });

        // The address must be applied before success is signalled, so that the vcnc already holds
        // its final Trend address when the connection counts as established.
        processTrendAddressUpdate();
        vcnc.connectionSequenceHasSucceeded();
    }


    /**
     * Fills the vcnc.errorGenericOther pattern with the exception message. If the message is null
     * or empty, it uses the class name instead, so an empty NullPointerException gives
     * "java.lang.NullPointerException".
     */
    private static String getExceptionErrorMessage(Throwable ex)
    {
        String msg = ex.getMessage();
        if ((msg == null) || msg.isEmpty())
            msg = String.format(LEX.get("vcnc.errorGenericOther"), ex.getClass().getName());
        else
            msg = String.format(LEX.get("vcnc.errorGenericOther"), msg);

        return msg;
    }


    
    /**
     * Every change to the CNC address goes through here, which keeps the field and the vcnc's
     * device address in step.
     */
    private void readCncAddress(int address)
    {
        this.readCncAddress = address;
        this.vcnc.setDeviceAddress(readCncAddress);
    }

    /**
     * Only stored here. It is used when processTrendAddressUpdate builds the final address.
     */
    private void readLanAddress(int lan)
    {
        this.readLanAddress = lan;        
    }

    /**
     * Builds the final address from the LAN address and the CNC address. For example, LAN 5 and
     * CNC 12 give TrendDeviceAddress(5, 12).
     */
    private void processTrendAddressUpdate()
    {
        // While the CNC address is still the -1 sentinel, the address stays at the NULL value set
        // in run().
        if (readCncAddress != -1)
        {
            if (log.isLoggable(Level.FINEST))
                log.finest("Got own vCNC address:  " + (new TrendDeviceAddress((short)readLanAddress, (short)readCncAddress)).toString() + '.');

            vcnc.determindVCncAddress(new TrendDeviceAddress((short)readLanAddress, (short)readCncAddress));
        }
    }
    
    

    /**
     * A null frame, or one with four characters or fewer, counts as having no profile data,
     * because the capability byte is at index 4.
     */
    private static boolean hasVCncOperatingProfileData(String ocRspMsg)
    {
        if (ocRspMsg == null)
            return false;
        else
            return ocRspMsg.length() > 4;
    }
    
    /**
     * Bit 0 of the capability character gives eight-bit support.
     */
    private static boolean isEightBitSupported(String ocRspMsg)
    {
        return (ocRspMsg.charAt(4) & 1) == 1;
    }

    /**
     * Any nonzero value in the two-bit field under mask 6 means that encryption is supported.
     */
    private static boolean isEncryptionSupported(String ocRspMsg)
    {
        return (ocRspMsg.charAt(4) & 6) > 0;
    }

    /**
     * A field value of 2 selects anonymous authentication. Values 4 and 6 do not.
     */
    private static boolean shouldUseAnonymousAuthentication(String ocRspMsg)
    {
        return (ocRspMsg.charAt(4) & 6) == 2;
    }

    /**
     * Maps the two-bit field to a state: 0 gives notSecure, 2 gives notEnforced, 4 gives
     * enforcedWithUsers and 6 gives enforcedNoUsers.
     */
    private static BVCncSecurityState getSecurityStateFromResponse(String ocRspMsg)
    {
        // The enforcement checks run only when the field is nonzero, so a value of 0 can never be
        // mistaken for an enforced state.
        if (isEncryptionSupported(ocRspMsg))
        {
            if (isEncryptionEnforcedWithUsers(ocRspMsg))
                return BVCncSecurityState.enforcedWithUsers;
            else if (isEncryptionEnforcedWithNoUsers(ocRspMsg))
                return BVCncSecurityState.enforcedNoUsers;
            else 
                return BVCncSecurityState.notEnforced;
        }
        else 
            return BVCncSecurityState.notSecure;        
    }

    /**
     * The field must be exactly 4. A value of 6 has the same bit set but belongs to the no-users
     * case.
     */
    private static boolean isEncryptionEnforcedWithUsers(String ocRspMsg)
    {
        return (ocRspMsg.charAt(4) & 6) == 4;
    }

    /**
     * Requires both bits of the field, which is the only value that makes runStep1 fail with the
     * no-users message.
     */
    private static boolean isEncryptionEnforcedWithNoUsers(String ocRspMsg)
    {
        return (ocRspMsg.charAt(4) & 6) == 6;
    }
    
    

    /**
     * The value -1 marks the address as unknown. It stays -1 until runStep1 or runStep3 records an
     * address.
     */
    private int readCncAddress  = -1;	// This is the address of the vCNC (instance of this virtual cnc type)
    /**
     * Defaults to 0 and stays 0 unless step 4 reads a LAN address.
     */
    private int readLanAddress;			// This is the address of the LAN (router) that the vCNC is on
    /**
     * Set in runStep1 and passed to updateOperationalMode. It also decides whether runStep2 runs.
     */
    private boolean useEncryption;
    /**
     * Read when the user name, the password and the SSH client are chosen, so it must be set by
     * runStep1 before runStep2.
     */
    private boolean useAnonymousAuthentication;
    private final BTcpVirtualCnc2 vcnc;
    private final BTrendSystemType systemType;
    /**
     * The one communicator shared by every request in the sequence. After step 2 the vcnc may
     * route it through the SSH tunnel.
     */
    private final MessageCommunicator comm;
    private final TrendContextualisedLogger log;

    /**
     * Supplies the localised failure texts passed to the vcnc, looked up by the vcnc.error keys.
     */
    private final static Lexicon LEX = Lexicon.make(VCncTcpConnectionSequence.class);
    /**
     * Every request and send in the sequence uses this dispatch timeout.
     */
    private final static int DEFAULT_CONNECTION_MSG_DISPATCH_TIMEOUT = 5000;  // ms
    private final static int DEFAULT_CONNECTION_MSG_RESPONSE_TIMEOUT = 5000;
    /**
     * Used as the reply timeout for the LAN map and LAN details requests only.
     */
    private final static int DEFAULT_NS_MSG_RESPONSE_TIMEOUT = 20000;  // 20 seconds
}
