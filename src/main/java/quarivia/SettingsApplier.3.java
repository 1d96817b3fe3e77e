package quarivia;

/**
 * Applies configuration from ConfigStore to a QuariVia. It fills in server, proxy, auto-call,
 * provisioning and username fields, and it also writes back into ConfigStore statics and stored
 * settings.
 */
public class SettingsApplier {

    QuariVia phone=null;

    ConfigStore settings=null;


    /**
     * Runs as three independent try blocks that swallow failures, so a failure in one still lets
     * the next run. The only early exit is a null phone, which ends the whole method. settings
     * must be non-null, or the catches themselves throw.
     */
    private void applyServerSettings() {
        /* apply server settings */
        String tmp="";
        String s="";
        // Records how far the first block got, so the logged error shows which call threw.
        int step=0;
        try {
            step=1;

            if (phone==null) {
                step=2;
                settings.logEvent(1,"ERROR, wp is null on init");
                return;
            }

            step=3;
            phone.InitJSObj();

            step=4;
            phone.LoadVolumeSettings(true);
            phone.LoadVolumeSettings(false);

        }
        catch(Throwable ttt){
            settings.logError(3,"init 43434 ("+ConfigStore.formatCode(step)+")",ttt);

        }
        try {

            // The default for auto_call depends on serverCount: true for more than one, false for
            // exactly one, and the current value when there are none. A non-empty "call" always
            // takes precedence over "autocall".
            if (settings.serverCount>0) {

                if (settings.serverCount>1) {
                    if (settings.getString("call","").length()>0) {
                        phone.auto_call=settings.getBoolean("call",true);
                    }
                    else {
                        phone.auto_call=settings.getBoolean("autocall",true);
                    }
                }
                else {
                    if (settings.getString("call","").length()>0) {
                        phone.auto_call=settings.getBoolean("call",false);
                    }
                    else {
                        phone.auto_call=settings.getBoolean("autocall",false);
                    }

                }

            }
            else {


                if (settings.getString("call","").length()>0) {
                    phone.auto_call=settings.getBoolean("call",phone.auto_call);
                }
                else {
                    phone.auto_call=settings.getBoolean("autocall",phone.auto_call);
                }

            }



        }
        catch(Throwable ttt){}


        try{
            /* set upper server */
            tmp=settings.getString("upperserver",settings.upperServer).toLowerCase().trim();
            settings.upperServer=tmp;
            tmp=settings.getString("upperserverdomain",ConfigStore.upperServerDomain).toLowerCase().trim();
            ConfigStore.upperServerDomain=tmp;
            tmp=settings.getString("upperproxy",ConfigStore.upperProxy).toLowerCase().trim();
            ConfigStore.upperProxy=tmp;

            settings.logEvent(5,"EVENT, upper server set0 to "+settings.upperServer+" / "+ConfigStore.upperServerDomain+" / "+ConfigStore.upperProxy);


            //  add the upper servers to the domain list if it asks for them
            if (settings.upperServer.length()>0) {
                // The upper server is appended only when the list is non-empty, contains
                // "uppersrv" and has no substring match already. It is wrapped in commas, so
                // "a,uppersrv," becomes "a,uppersrv,,x.com,".
                if (ConfigStore.domainList.length()>0) {
                    if (ConfigStore.domainList.indexOf(settings.upperServer)<0) {
                        if (ConfigStore.domainList.indexOf("uppersrv")>=0) {
                            ConfigStore.domainList=ConfigStore.domainList+","+(settings.upperServer.toLowerCase())+",";
                        }
                    }
                }
            }
            if (ConfigStore.upperServerDomain.length()>0) {
                if (ConfigStore.domainList.length()>0) {
                    if (ConfigStore.domainList.indexOf(ConfigStore.upperServerDomain)<0) {
                        if (ConfigStore.domainList.indexOf("uppersrv")>=0) {
                            ConfigStore.domainList=ConfigStore.domainList+","+(ConfigStore.upperServerDomain.toLowerCase())+",";
                        }
                    }
                }
            }


            String serveraddr="";
            String serveraddr_user=settings.getString("serveraddress_user","").trim();
            // Fallback order for the original address is serveraddress_orig, then serveraddress,
            // then the user-entered address.
            String serveraddr_orig=settings.getString("serveraddress_orig",ConfigStore.defaultServer).trim();
            if (serveraddr_orig.trim().length()<1) {
                serveraddr_orig=settings.getString("serveraddress",ConfigStore.defaultServer).trim();
                if (serveraddr_orig.trim().length()<1) {
                    serveraddr_orig=serveraddr_user;
                }
            }
            // A non-empty value under this key replaces the original address. The single keyword
            // checked below expands to "voip." plus settings.domain.
            tmp=settings.getString("s63g45",serveraddr_orig).trim();
            if (tmp.length()>0) {
                serveraddr=tmp;
                if (serveraddr.length()>0) {
                    if (serveraddr.equalsIgnoreCase("mizu")) {
                        serveraddr="voip."+settings.domain;
                    }
                }
            }


            phone.wrongserveraddress=false;
            // Placeholder addresses are flagged and cleared. The "ENTER " and "SERVERADDRESS"
            // tests are case-sensitive prefix tests, and the others ignore case.
            if (serveraddr.equalsIgnoreCase("YOURSIPDOMAIN.COM") || serveraddr.equalsIgnoreCase("serveraddress") ||
                serveraddr.equalsIgnoreCase("YOURSIPDOMAIN") || serveraddr.equalsIgnoreCase("mydomain.com") ||
                serveraddr.indexOf("ENTER ")==0 || serveraddr.indexOf("SERVERADDRESS")==0
            ) {
                phone.wrongserveraddress=true;
                serveraddr="";
                settings.logEvent(1,"ERROR, the serveraddress is not configured");
                tmp="Serveraddress is not configured";
                phone.SetStatusText(tmp);
            }




            //  an address without a dot is resolved and marks the provisioning case
            boolean isProv=false;
            // The first matching branch sets resolvedAddress. Dotless candidates are all tried
            // before dotted ones, so a dotless stored value wins over a dotted live address. Upper
            // candidates count only when upperLevel>0. If nothing matches, resolvedAddress keeps
            // its previous value.
            if (serveraddr_user.length()>0 && serveraddr_user.indexOf(".")<0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(serveraddr_user);
            }
            else if (serveraddr.length()>0 && serveraddr.indexOf(".")<0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(serveraddr);
            }
            else if (settings.upperServer.length()>0 && settings.upperServer.indexOf(".")<0 && ConfigStore.upperLevel>0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(settings.upperServer);
            }
            else if (ConfigStore.upperServerDomain.length()>0 && ConfigStore.upperServerDomain.indexOf(".")<0 && ConfigStore.upperLevel>0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(ConfigStore.upperServerDomain);
            }
            //  stored values
            else if (settings.getStoredString("serveraddress").length()>0 && settings.getStoredString("serveraddress").indexOf(".")<0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(settings.getStoredString("serveraddress"));
            }
            else if (settings.getStoredString("upperserver").length()>0 && settings.getStoredString("upperserver").indexOf(".")<0 && ConfigStore.upperLevel>0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(settings.getStoredString("upperserver"));
            }
            else if (settings.getStoredString("upperserverdomain").length()>0 && settings.getStoredString("upperserverdomain").indexOf(".")<0
                    && ConfigStore.upperLevel>0) {
                isProv=true;
                settings.resolvedAddress=settings.resolveAddress(settings.getStoredString("upperserverdomain"));
            }
            else if (serveraddr_user.length()>0) {
                settings.resolvedAddress=settings.resolveAddress(serveraddr_user);
            }
            else if (serveraddr.length()>0) {
                settings.resolvedAddress=settings.resolveAddress(serveraddr);
            }
            else if (settings.upperServer.length()>0) {
                settings.resolvedAddress=settings.resolveAddress(settings.upperServer);
            }
            else if (ConfigStore.upperServerDomain.length()>0) {
                settings.resolvedAddress=settings.resolveAddress(ConfigStore.upperServerDomain);
            }


            if (serveraddr.length()<1 || serveraddr.indexOf(".")<0) {
                // The user address counts only when it has a dot after the first character.
                if (serveraddr_user.length()>0 && serveraddr_user.indexOf(".")>0) {
                    serveraddr=serveraddr_user;
                }
            }
            // callDomain overrides the address unless useUserServer is set and an address already
            // exists.
            if (ConfigStore.callDomain.length()>0 && (settings.useUserServer==false || serveraddr.length()<1)) {
                serveraddr=ConfigStore.callDomain;
            }

            if (serveraddr.length()<1 || serveraddr.indexOf(".")<0) {
                //  fall back to the default server address
                if (ConfigStore.defaultServer.length()>0 && ConfigStore.defaultServer.indexOf(".")>0) {
                    serveraddr=ConfigStore.defaultServer;
                }
            }

            if (settings.provisionServer.length()>0) {
                if (ConfigStore.upperLevel>0) {
                    // indexOf<1 also rejects an upper server that starts with a dot. The fallback
                    // server is used only when upperLevel>1.
                    if (settings.upperServer.length()<1 || settings.upperServer.indexOf(".")<1) {
                        if (ConfigStore.upperServerDomain.length()>0 && ConfigStore.upperServerDomain.indexOf(".")>0) {
                            settings.upperServer=ConfigStore.upperServerDomain;
                            settings.logEvent(5,"EVENT, upper server set1 to "+settings.upperServer);
                        }
                        else if (settings.upperServer.length()<1 || settings.upperServer.indexOf(".")<1) {
                            if (ConfigStore.fallbackServer.length()>0 && ConfigStore.fallbackServer.indexOf(".")>0) {
                                if (ConfigStore.upperLevel>1) {
                                    settings.upperServer=ConfigStore.fallbackServer;
                                    settings.logEvent(5,"EVENT, upper server set2 to "+settings.upperServer);
                                }
                            }
                        }
                    }
                }
            }


            // auto-prov
            settings.autoProvResult=0;
            // Result codes: 0 means no provisioning, 1 a plain run, 3 a forced run and 4 no usable
            // address. Because 3 becomes 2 below when provisionServer is set, that case goes to
            // the plain branch.
            if (ConfigStore.autoProvLevel>0) {
                if (isProv || ConfigStore.autoProvLevel>=2) {

                    settings.autoProvResult=1;

                    // A disabled flag or provState 1 leaves the result at 0, which matches neither
                    // provisioning branch.
                    if (ConfigStore.noAutoProv==false && settings.provState!=1) {

                        if (serveraddr.length()<1 || serveraddr.indexOf(".")<0) {
                            settings.autoProvResult=4;
                        }
                        else if (ConfigStore.autoProvLevel>=3) {
                            settings.autoProvResult=3;
                        }
                        else if (settings.provisionServer.length()>0 && ConfigStore.upperLevel>1
                                && (settings.upperServer.length()<1 || settings.upperServer.indexOf(".")<0)) {
                            settings.autoProvResult=3;
                        }
                        else if (settings.resolvedAddress.length()>0) {
                            // A stored lastopcode that differs from resolvedAddress forces a full
                            // run. An empty stored value never forces one.
                            settings.lastOpCode=settings.getStoredString("lastopcode");
                            if (settings.lastOpCode.length()>0) {
                                if (settings.resolvedAddress.equals(settings.lastOpCode)==false) {
                                    settings.autoProvResult=3;
                                }

                            }

                        }

                    }
                    else {
                        settings.autoProvResult=0;
                    }



                    if (settings.autoProvResult==3) {
                        if (settings.provisionServer.length()>0) {
                            settings.autoProvResult=2;
                        }
                    }

                    settings.logEvent(5,"EVENT, autoprovisioning check "+ConfigStore.formatCode(ConfigStore.autoProvLevel)+" "+ConfigStore.formatCode(settings.autoProvResult)+" "+serveraddr+" "+settings.upperServer);

                    // Codes 3 and 4 both reach the forced call. A non-empty provisionResult
                    // replaces the address and caps the result at 1. On failure the address is
                    // kept.
                    if (settings.autoProvResult>=3) {

                        settings.provision(settings.resolvedAddress,true,false,1);
                        if (settings.provisionResult.length()>0) {
                            if (settings.autoProvResult>1) {
                                settings.autoProvResult=1;
                            }
                            serveraddr=settings.provisionResult;
                            settings.logEvent(5,"EVENT, upperserver after autoprovisioning a is: "+serveraddr);
                        }
                        else {
                            settings.logEvent(1,"ERROR, autoprovisioning failed");
                            phone.SetStatusText("Autoprovisioning failed");

                            settings.logEvent(5,"EVENT, upperserver after autoprovisioning b is: "+serveraddr);
                        }

                    }
                    else if (settings.autoProvResult>=1) {

                        settings.provision(settings.resolvedAddress,false,true,2);
                        if (settings.provisionResult.length()>0) {
                            if (settings.autoProvResult>1) {
                                settings.autoProvResult=1;
                            }
                            serveraddr=settings.provisionResult;
                            settings.logEvent(5,"EVENT, upperserver after autoprovisioning c is: "+serveraddr);
                        }
                        else {
                            settings.logEvent(5,"EVENT, upperserver after autoprovisioning d is: "+serveraddr);
                        }
                    }

                }
            }


            // Provisioning can return an empty or placeholder address, so the checks run again
            // here.
            if (serveraddr.length()<1) {
                phone.wrongserveraddress=true;
            }
            else {
            if (serveraddr.equalsIgnoreCase("YOURSIPDOMAIN.COM") || serveraddr.equalsIgnoreCase("serveraddress") ||
                serveraddr.equalsIgnoreCase("YOURSIPDOMAIN") || serveraddr.equalsIgnoreCase("mydomain.com") ||
                serveraddr.indexOf("ENTER ")==0 || serveraddr.indexOf("SERVERADDRESS")==0
            ) {
                phone.wrongserveraddress=true;
                serveraddr="";
                settings.logEvent(1,"ERROR, the serveraddress is not configured correctly");
                tmp="Serveraddress is not configured correctly";
                phone.SetStatusText(tmp);
            }
            }
            // The tunnel server is used only when it has a dot after the first character.
            if (serveraddr.length()<1 || serveraddr.indexOf(".")<0) {
                //  fall back to the tunnel server address
                if (settings.tunnelServer.length()>0 && settings.tunnelServer.indexOf(".")>0) {
                    serveraddr=settings.tunnelServer;
                    settings.logEvent(5,"EVENT, set serveraddr after tunnel server addr: "+serveraddr);
                }
            }


            // An empty settings.domain matches every address. A prefix below 3 becomes 7, and
            // registerTimeout is raised to at least 40.
            if (serveraddr.indexOf(settings.domain)>=0) {
                if (ConfigStore.prefix<3) {
                    ConfigStore.prefix=7;
                }
                ConfigStore.wsMode=2;

                if (settings.registerTimeout<40) {
                    settings.registerTimeout=40;
                }

                settings.logEvent(5,"EVENT,set iswsptrt1 to "+ConfigStore.formatCode(ConfigStore.prefix));
            }
            else {
                // Only the value 7 is undone, and only when defaultWsPtrt is not negative.
                if (ConfigStore.prefix==7) {
                    if (ConfigStore.defaultWsPtrt>=0) {
                        //  restore the previous value
                        ConfigStore.prefix=ConfigStore.defaultWsPtrt;
                        settings.logEvent(5,"EVENT,set iswsptrt2 to "+ConfigStore.formatCode(ConfigStore.prefix));
                    }
                }
            }

            ConfigStore.gateway=settings.getString("gateway",ConfigStore.gateway).trim();
            // The second key wins when present, because each read defaults to the value already
            // set.
            ConfigStore.gateway=settings.getString("trough_serverdomainandport",ConfigStore.gateway).trim();
            ConfigStore.gatewayAddr=settings.getString("gatewayaddr",ConfigStore.gatewayAddr).trim();
            ConfigStore.gatewayAddr=settings.getString("trough_serveraddr",ConfigStore.gatewayAddr).trim();
            ConfigStore.proxyAddress=settings.getString("proxyaddress",ConfigStore.proxyAddress).trim();
            // Proxy fallback order is proxyaddress, then sipproxy, then ConfigStore.proxyAddress.
            phone.cfgproxyaddress=settings.getString("proxyaddress","").trim();
            if (phone.cfgproxyaddress.length()<1) {
                phone.cfgproxyaddress=settings.getString("sipproxy","").trim();
            }
            if (phone.cfgproxyaddress.length()<1) {
                phone.cfgproxyaddress=ConfigStore.proxyAddress;
            }

            if (ConfigStore.callTo.length()>0) {
                if (phone.GetFieldCallto().length()<1) {
                    phone.SetFieldCallto(ConfigStore.callTo,true);
                }
            }

            if (phone.cfgproxyaddress.length()>0) {
                // The user proxy is set only without a callDomain, or when the proxy equals the
                // configured one.
                if (ConfigStore.callDomain.length()<1 || phone.cfgproxyaddress.equalsIgnoreCase(ConfigStore.proxyAddress)==true) {
                    phone.usr_proxydomainandport=phone.cfgproxyaddress;
                    phone.origproxyaddress=phone.usr_proxydomainandport;
                }
            }



            //  TLS: add the default port where none is given
            if (settings.proxyType==2) {

                // Any colon counts as a port, so a bare IPv6 address gets no ":5061".
                if (phone.cfgproxyaddress.length()>0) {
                    if (phone.cfgproxyaddress.indexOf(':')<0) {
                        phone.cfgproxyaddress+=":5061";
                    }
                }

                if (phone.usr_proxydomainandport.length()>0) {
                    if (phone.usr_proxydomainandport.indexOf(':')<0) {
                        phone.usr_proxydomainandport+=":5061";
                    }
                }

                // The server address gets the port only when no proxy is configured. Otherwise the
                // proxy carries it.
                if (serveraddr.length()>0) {
                    if (serveraddr.indexOf(':')<0) {
                        if (phone.cfgproxyaddress.length()<1) {
                            serveraddr+=":5061";
                        }
                    }
                }

            }


            if (serveraddr.length()>0) {
                phone.SetFieldServer(serveraddr,true);
            }


            if (settings.usernameOverride.length()>0) {
                phone.SetFieldUsername(settings.usernameOverride);
            }

            //  clear stale cached usernames
            String username=settings.cleanName(settings.getString("username",""));
            String sipusername=settings.cleanName(settings.getString("sipusername",""));
            String oldusername=settings.getString("oldusername","");
            String oldsipusername=settings.getString("oldsipusername","");
            // The stored pair is cleared only when the names differ and the old pair was equal.
            // For example, username "u2" with sipusername "u1" and old pair "u1"/"u1" clears
            // sipusername.
            if (username.length()>0 && sipusername.length()>0) {
                if (username.equals(sipusername)==false) {
                    if (oldusername.length()>0 && oldsipusername.length()>0 && oldusername.equals(oldsipusername)) {
                        if (oldusername.equals(sipusername)) {
                            phone.PutToDebugLog(5,"EVENT,clear old cached sipusername "+sipusername);
                            username="";
                            settings.putString("sipusername","");
                            settings.putString("oldsipusername","");
                        }
                        else if (oldusername.equals(username)) {
                            phone.PutToDebugLog(5,"EVENT,clear old cached username "+username);
                            username="";
                            settings.putString("username","");
                            settings.putString("oldusername","");
                        }
                    }
                }
            }



            String orig_username=phone.GetFieldUsername();
            // Username precedence is the t47r41 key, then "username", then "callerid", then the
            // current field.
            String callerid=settings.cleanName(settings.getString("callerid",orig_username));
            username=settings.cleanName(settings.getString("username",callerid));
            tmp=settings.getString("t47r41",username).trim();
            // The USERNAME/PASSWORD placeholder pair is blanked only when no password was set.
            if (tmp.equals("USERNAME")==true && settings.getStoredString("password").equals("PASSWORD")==true && settings.passwordSet.length()<1) {
                tmp="";
            }
            phone.SetFieldUsername(tmp);
            String orig_authusername=phone.GetFieldAuthusername();
            sipusername=settings.cleanName(settings.getString("sipusername",orig_authusername));
            username=settings.cleanName(settings.getString("authusername",sipusername));
            // The auth username placeholder first takes the caller-id value, and is blanked if it
            // still reads USERNAME.
            if (username.equals("USERNAME")) {
                if (settings.getStoredString("password").equals("PASSWORD")==true && settings.passwordSet.length()<1) {
                    username=tmp;
                }
            }
            if (username.equals("USERNAME")) {
                if (settings.getStoredString("password").equals("PASSWORD")==true && settings.passwordSet.length()<1) {
                    username="";
                }
            }
            //  a distinct caller id becomes the username, the old one the auth username
            if ((username.equals(tmp) || username.length()<1) && settings.getString("callerid",tmp).length()>0) {
                String callerid2=settings.cleanName(settings.getString("callerid",tmp));
                if (callerid2.equals(tmp)==false) {
                    username=tmp;
                    tmp=callerid2;
                    phone.SetFieldUsername(tmp);
                }
            }

            phone.SetFieldAuthusername(username);
            phone.PutToDebugLog(5,"EVENT,sipusername (auth) is "+username);
            phone.PutToDebugLog(5,"EVENT,username (callerid) is "+tmp);
            phone.PutToDebugLog(5,"EVENT,callto is "+ConfigStore.callTo+" "+phone.GetFieldCallto());


            // When no displayname setting exists, the current field value is written back
            // unchanged.
            s=settings.getString("displayname",phone.GetFieldDisplayname());
            phone.SetFieldDisplayname(s);

        }
        catch(Throwable ttt){
        }

    }
}
