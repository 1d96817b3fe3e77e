/*
 * Turns the raw keyed values held in a PhoneEngine into final per-codec levels and
 * audio-processing fields, then optionally restyles the QuariVia window. All the work happens in
 * applySettings3, a chain of stages over the shared settings object: the codec list and preferred
 * codec, per-codec overrides, the PLC, echo, denoise and gain choices, then delay, network, trust
 * and load limits, a settings reload, and finally look-and-feel and colors. Later stages read and
 * overwrite what earlier ones wrote, so their order decides which rule wins. Each stage except the
 * reload sits in its own try block. The limit block logs what it catches and the others discard
 * it, so a failure cuts short only the stage it happens in.
 */
package quarivia;

import java.awt.Color;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Applies stored settings to a PhoneEngine and a QuariVia: codec levels, audio processing choices,
 * and the Swing look and colors.
 */
public class PhoneConfigurator {
    
    /**
     * The window whose debug log, server text and Swing components are read and changed.
     * applySettings3 dereferences it without a null check, so it must be assigned before the call.
     */
    QuariVia phone=null;
    /**
     * Holds both the raw keyed values read through getString and getInt and the derived fields
     * written here. It must also be assigned before applySettings3 runs.
     */
    PhoneEngine settings=null;  
    /**
     * Stages run top to bottom, and each leaves its results in settings for the next. For example,
     * the AEC decision feeds the denoise choice, which feeds the gain choice, and the trust caps
     * run after the overrides, so they can still zero an overridden codec. The selection step
     * writes levels of 1 or 2 and keeps 3, the preferred-codec step writes 3, and trust caps and
     * load failures write 0.
     */
    void applySettings3() 
    {
        // Codec selection stage. A Throwable here leaves the rest of this block undone, but the
        // later stages still run.
        try
        {
            // Only a non-empty codec list triggers the selection. Otherwise the levels keep their
            // values, and only the preferred-codec and later steps act on them.
            if(settings.getString("codec").length()>0)//codec
            {
                boolean hasAllOrDefault=false;
                // Wrapping in commas lets every entry, the first and last included, be found by
                // the comma-bounded indexOf tests below: a list that ends up as ,1,8, matches both
                // ,1, and ,8,. The names passed to replaceCodec below are all lower case, so the
                // list is lower-cased to meet them.
                String selcodecs="," + settings.getString("codec").toLowerCase() + ",";
                phone.PutToDebugLog(5,"EVENT, selected codecstr is " + selcodecs);
                // map codec names to their numeric ids
                selcodecs=settings.replaceCodec(selcodecs, "all", "-1");
                selcodecs=settings.replaceCodec(selcodecs, "def", "-1");
                selcodecs=settings.replaceCodec(selcodecs, "default", "-1");
                selcodecs=settings.replaceCodec(selcodecs, "pcmu", "1");
                selcodecs=settings.replaceCodec(selcodecs, "pcma", "2");
                // g711 maps to two ids at once, so it turns on both the PCMU test for 1 and the
                // PCMA test for 2 below.
                selcodecs=settings.replaceCodec(selcodecs, "g711", "1,2");
                selcodecs=settings.replaceCodec(selcodecs, "g.711", "1,2");
                selcodecs=settings.replaceCodec(selcodecs, "gsm", "3");
                selcodecs=settings.replaceCodec(selcodecs, "ilbc", "4");
                selcodecs=settings.replaceCodec(selcodecs, "g729", "8");
                selcodecs=settings.replaceCodec(selcodecs, "g.729", "8");
                selcodecs=settings.replaceCodec(selcodecs, "speexuwb", "7");
                selcodecs=settings.replaceCodec(selcodecs, "speexwb", "6");
                selcodecs=settings.replaceCodec(selcodecs, "sppex", "5");
                selcodecs=settings.replaceCodec(selcodecs, "speex", "5");
                selcodecs=settings.replaceCodec(selcodecs, "opusuwb", "13");
                selcodecs=settings.replaceCodec(selcodecs, "opusswb", "12");
                selcodecs=settings.replaceCodec(selcodecs, "opuswb", "11");
                selcodecs=settings.replaceCodec(selcodecs, "opus", "10");
                // Any of all, def or default in the list sets hasAllOrDefault. That skips the
                // per-codec block below, so every level keeps the value it had on entry. Here
                // codecFlag moves from 1 to 2, or from 1 to 0 when no such entry is present; other
                // codecFlag values stay as they are.
                if(selcodecs.indexOf(",-1,")>=0)
                {
                    hasAllOrDefault=true;
                    if(settings.codecFlag==1)
                    {
                        settings.codecFlag=2;
                    }
                }
                else if(settings.codecFlag==1)
                {
                    settings.codecFlag=0;
                }
                // This runs only inside the codec branch, so the server rewrite and the
                // domain-based promotion below happen only when a codec list is configured. A
                // server value equal, ignoring case, to the shorthand tested next is expanded to
                // voip. followed by settings.domain, which then passes the domain test that
                // follows.
                if(phone.serverdomainandport.length()>0)
                {
                    if(phone.serverdomainandport.equalsIgnoreCase("acme"))
                    {
                        phone.serverdomainandport="voip." + settings.domain;
                    }
                }
                // A server string containing settings.domain raises three fields: an iswsptrt
                // below 3 becomes 7 while 3 and above is kept, wsLevel becomes 2, and trustLevel
                // is raised to at least 40. For example, iswsptrt 1 and trustLevel 10 end as 7 and
                // 40. This runs before the per-codec block, so the G.729 test there already sees
                // wsLevel 2.
                if(phone.serverdomainandport.indexOf(settings.domain)>=0)
                {
                    if(settings.iswsptrt < 3)
                    {
                        settings.iswsptrt = 7;
                    }
                    settings.wsLevel=2;
                    if(settings.trustLevel < 40)
                    {
                        settings.trustLevel = 40;
                    }
                    settings.log(5, "EVENT,set iswsptrt5 to " + PhoneEngine.intToString(settings.iswsptrt));
                }
                else if(settings.iswsptrt == 7&& settings.iswsptrtdefault>=0)
                {
                    // This is reached when the server string lacks the domain, iswsptrt is 7 and
                    // the default is non-negative. iswsptrt returns to iswsptrtdefault only if the
                    // server field also lacks the domain.
                    if(phone.GetFieldServer().indexOf(settings.domain)<0)
                    {
                        settings.iswsptrt = settings.iswsptrtdefault;
                        settings.log(5, "EVENT,set iswsptrt6 to " + PhoneEngine.intToString(settings.iswsptrt) + " " + phone.serverdomainandport);
                    }
                }
                // Each listed codec id sets its level to 2, or to 3 when the level was already 3
                // or more. An absent id sets 1. For example, the list ,1,3, with pcmuLevel 5 and
                // gsmLevel 0 gives pcmu 3, gsm 2 and pcma 1.
                if(!hasAllOrDefault)
                {
                    if(selcodecs.indexOf(",1,")>=0)
                    {
                        if(settings.pcmuLevel>=3){settings.pcmuLevel=3;}
                        else
                        {
                            settings.pcmuLevel=2;
                        }
                    }
                    else
                    {
                        settings.pcmuLevel=1;
                    }
                    if(selcodecs.indexOf(",2,")>=0)
                    {
                        if(settings.pcmaLevel>=3){settings.pcmaLevel=3;}
                        else
                        {
                            settings.pcmaLevel=2;
                        }
                    }
                    else
                    {
                        settings.pcmaLevel=1;
                    }
                    if(selcodecs.indexOf(",3,")>=0)
                    {
                        if(settings.gsmLevel>=3){settings.gsmLevel=3;}
                        else
                        {
                            settings.gsmLevel=2;
                        }
                    }
                    else
                    {
                        settings.gsmLevel=1;
                    }
                    if(selcodecs.indexOf(",4,")>=0)
                    {
                        if(settings.ilbcLevel>=3){settings.ilbcLevel=3;}
                        else
                        {
                            settings.ilbcLevel=2;
                        }
                    }
                    else
                    {
                        settings.ilbcLevel=1;
                    }
                    // G.729 counts as selected only when its id is listed and wsLevel is above 1.
                    // Otherwise it gets 1 even when listed.
                    if(selcodecs.indexOf(",8,")>=0&& settings.wsLevel>1)
                    {
                        if(settings.g729Level>=3){settings.g729Level=3;}
                        else
                        {
                            settings.g729Level=2;
                        }
                    }
                    else
                    {
                        settings.g729Level=1;
                    }
                    // For Speex and the Opus family the same value goes into both level fields.
                    // The copy step near the end resets each second field from the first in any
                    // case.
                    if(selcodecs.indexOf(",5,")>=0)
                    {
                        if(settings.speexLevel>=3){settings.speexLevel=settings.speexLevel2=3;}
                        else
                        {
                            settings.speexLevel=settings.speexLevel2=2;
                        }
                    }
                    else
                    {
                        settings.speexLevel=settings.speexLevel2=1;
                    }
                    if(selcodecs.indexOf(",6,")>=0)
                    {
                        if(settings.speexWbLevel>=3){settings.speexWbLevel=settings.speexWbLevel2=3;}
                        else
                        {
                            settings.speexWbLevel=settings.speexWbLevel2=2;
                        }
                    }
                    else
                    {
                        settings.speexWbLevel=settings.speexWbLevel2=1;
                    }
                    if(selcodecs.indexOf(",7,")>=0)
                    {
                        if(settings.speexUwbLevel>=3){settings.speexUwbLevel=settings.speexUwbLevel2=3;}
                        else
                        {
                            settings.speexUwbLevel=settings.speexUwbLevel2=2;
                        }
                    }
                    else
                    {
                        settings.speexUwbLevel=settings.speexUwbLevel2=1;
                    }
                    // The Opus ids follow the mapping above: 10 for opus, 11 for opuswb, 12 for
                    // opusswb and 13 for opusuwb.
                    if(selcodecs.indexOf(",10,")>=0)
                    {
                        if(settings.opusLevel>=3){settings.opusLevel=settings.opusLevel2=3;}
                        else
                        {
                            settings.opusLevel=settings.opusLevel2=2;
                        }
                    }
                    else
                    {
                        settings.opusLevel=settings.opusLevel2=1;
                    }
                    if(selcodecs.indexOf(",11,")>=0)
                    {
                        if(settings.opusWbLevel>=3){settings.opusWbLevel=settings.opusWbLevel2=3;}
                        else
                        {
                            settings.opusWbLevel=settings.opusWbLevel2=2;
                        }
                    }
                    else
                    {
                        settings.opusWbLevel=settings.opusWbLevel2=1;
                    }
                    if(selcodecs.indexOf(",12,")>=0)
                    {
                        if(settings.opusSwbLevel>=3){settings.opusSwbLevel=settings.opusSwbLevel2=3;}
                        else
                        {
                            settings.opusSwbLevel=settings.opusSwbLevel2=2;
                        }
                    }
                    else
                    {
                        settings.opusSwbLevel=settings.opusSwbLevel2=1;
                    }
                    if(selcodecs.indexOf(",13,")>=0)
                    {
                        if(settings.opusUwbLevel>=3){settings.opusUwbLevel=settings.opusUwbLevel2=3;}
                        else
                        {
                            settings.opusUwbLevel=settings.opusUwbLevel2=2;
                        }
                    }
                    else
                    {
                        settings.opusUwbLevel=settings.opusUwbLevel2=1;
                    }
                }
                // The cdf line records wsLevel, g729Level, whether all or default was given,
                // iswsptrt, the quality score and the mapped list.
                phone.PutToDebugLog(5,"EVENT,cdf " + PhoneEngine.intToString(settings.wsLevel) + " " + PhoneEngine.intToString(settings.g729Level) + " " + (hasAllOrDefault?"true ":"false ") + PhoneEngine.intToString(settings.iswsptrt) + " " + PhoneEngine.intToString(settings.qualityScore()) + " " + selcodecs);
            }
            // The preferred codec comes from prefcodec, or from defaultCodec when prefcodec is
            // blank. Both are trimmed and lower-cased, which is why the equals tests below can be
            // case sensitive.
            String prefcodec=settings.getString("prefcodec").trim().toLowerCase();
            if(prefcodec.length()<1&& settings.defaultCodec.length()>0)
            {
                prefcodec=settings.defaultCodec.trim().toLowerCase();
            }
            // Values meaning all, default, none or auto, -1 included, name no single codec and
            // leave every level untouched.
            if(prefcodec.length()>0&&!prefcodec.equalsIgnoreCase("-1")&&!prefcodec.equalsIgnoreCase("all")&&!prefcodec.equalsIgnoreCase("def")&&!prefcodec.equalsIgnoreCase("default")&&!prefcodec.equalsIgnoreCase("none")&&!prefcodec.equalsIgnoreCase("auto"))
            {
                {
                    // First every level above 2 is brought down to 2, so a 3 left by the selection
                    // step loses its place. Then only the named codec is raised to 3. The raise
                    // ignores the codec list: prefcodec opus with a list of pcmu turns opusLevel
                    // from 1 to 3. A name that matches none of the branches still demotes the 3s
                    // but raises nothing.
                    if(settings.g729Level>2){settings.g729Level=2;}
                    if(settings.gsmLevel>2){settings.gsmLevel=2;}
                    if(settings.ilbcLevel>2){settings.ilbcLevel=2;}
                    if(settings.pcmaLevel>2){settings.pcmaLevel=2;}
                    if(settings.pcmuLevel>2){settings.pcmuLevel=2;}
                    if(settings.speexLevel>2){settings.speexLevel=2;}
                    if(settings.speexLevel2>2){settings.speexLevel2=2;}
                    if(settings.speexWbLevel>2){settings.speexWbLevel=2;}
                    if(settings.speexWbLevel2>2){settings.speexWbLevel2=2;}
                    if(settings.speexUwbLevel>2){settings.speexUwbLevel=2;}
                    if(settings.speexUwbLevel2>2){settings.speexUwbLevel2=2;}
                    if(settings.opusLevel>2){settings.opusLevel=2;}
                    if(settings.opusLevel2>2){settings.opusLevel2=2;}
                    if(settings.opusWbLevel>2){settings.opusWbLevel=2;}
                    if(settings.opusWbLevel2>2){settings.opusWbLevel2=2;}
                    if(settings.opusUwbLevel>2){settings.opusUwbLevel=2;}
                    if(settings.opusUwbLevel2>2){settings.opusUwbLevel2=2;}
                    if(settings.opusSwbLevel>2){settings.opusSwbLevel=2;}
                    if(settings.opusSwbLevel2>2){settings.opusSwbLevel2=2;}
                    // Each branch accepts the name or the numeric id used for the codec list. For
                    // example, 12 means opusswb and 13 means opusuwb, as in the mapping above.
                    if(prefcodec.equals("g729")||prefcodec.equals("g.729")||prefcodec.equals("8"))
                    {
                        settings.g729Level=3;
                    }
                    else  if(prefcodec.equals("gsm")||prefcodec.equals("3"))
                    {
                        settings.gsmLevel=3;
                    }
                    else  if(prefcodec.equals("ilbc")||prefcodec.equals("lbc")||prefcodec.equals("4"))
                    {
                        settings.ilbcLevel=3;
                    }
                    else  if(prefcodec.equals("pcma")||prefcodec.equals("2"))
                    {
                        settings.pcmaLevel=3;
                    }
                    else  if(prefcodec.equals("pcmu")||prefcodec.equals("1"))
                    {
                        settings.pcmuLevel=3;
                    }
                    else  if(prefcodec.equals("g711")||prefcodec.equals("g.711"))
                    {
                        // g711 is the one preference that raises two codecs, PCMU and PCMA,
                        // together.
                        settings.pcmuLevel=3;
                        settings.pcmaLevel=3;
                    }
                    else  if(prefcodec.equals("speex")||prefcodec.equals("sppex")||prefcodec.equals("5"))
                    {
                        settings.speexLevel=3;
                        settings.speexLevel2=3;
                    }
                    else  if(prefcodec.equals("speexwb")||prefcodec.equals("6"))
                    {
                        settings.speexWbLevel=3;
                        settings.speexWbLevel2=3;
                    }
                    else  if(prefcodec.equals("speexuwb")||prefcodec.equals("7"))
                    {
                        settings.speexUwbLevel=3;
                        settings.speexUwbLevel2=3;
                    }
                    else  if(prefcodec.equals("opus")||prefcodec.equals("10"))
                    {
                        settings.opusLevel=3;
                        settings.opusLevel2=3;
                    }
                    else  if(prefcodec.equals("opuswb")||prefcodec.equals("11"))
                    {
                        settings.opusWbLevel=3;
                        settings.opusWbLevel2=3;
                    }
                    else  if(prefcodec.equals("opusuwb")||prefcodec.equals("13"))
                    {
                        settings.opusUwbLevel=3;
                        settings.opusUwbLevel2=3;
                    }
                    else  if(prefcodec.equals("opusswb")||prefcodec.equals("12"))
                    {
                        settings.opusSwbLevel=3;
                        settings.opusSwbLevel2=3;
                    }
                }
            }
            // Under a low bitrate only the Wb, Uwb and Swb variants of Speex and Opus are held to
            // 1, in both of their fields. Plain Speex, plain Opus and the other codecs keep their
            // levels. Because this runs after the preference step, a preferred opuswb also ends at
            // 1.
            if(settings.isLowBitrate())
            {
                if(settings.speexWbLevel2>1){settings.speexWbLevel2=1;}
                if(settings.speexUwbLevel2>1){settings.speexUwbLevel2=1;}
                if(settings.opusWbLevel2>1){settings.opusWbLevel2=1;}
                if(settings.opusUwbLevel2>1){settings.opusUwbLevel2=1;}
                if(settings.opusSwbLevel2>1){settings.opusSwbLevel2=1;}
                if(settings.speexWbLevel>1){settings.speexWbLevel=1;}
                if(settings.speexUwbLevel>1){settings.speexUwbLevel=1;}
                if(settings.opusWbLevel>1){settings.opusWbLevel=1;}
                if(settings.opusUwbLevel>1){settings.opusUwbLevel=1;}
                if(settings.opusSwbLevel>1){settings.opusSwbLevel=1;}
            }
            // G.729 is zeroed whenever wsLevel is below 1, including a level of 3 from the
            // preference step.
            if(settings.g729Level>0&& settings.wsLevel<1)
            {
                settings.g729Level = 0;
            }
            // A ptime of 0 is replaced by 2. Other values, negative ones included, are kept.
            if(settings.ptime==0)
            {
                settings.ptime = 2;
            }
        } 
        catch (Throwable t) 
        {  

        }
        // Override stage. Any override of 0 or more replaces the level worked out above, so it
        // beats the codec list, the preference and the low-bitrate caps. A negative override
        // leaves the level alone. This still runs before the limit, trust and load checks further
        // down, which can lower an overridden codec again.
        try
        {
            if(settings.gsmOverride>=0)
            {
                settings.gsmLevel = settings.gsmOverride;
            }
            if(settings.speexOverride>=0)
            {
                settings.speexLevel = settings.speexOverride;
                settings.speexLevel2 = settings.speexOverride;
            }
            if(settings.speexWbOverride>=0)
            {
                settings.speexWbLevel = settings.speexWbOverride;
                settings.speexWbLevel2 = settings.speexWbOverride;
            }
            if(settings.speexUwbOverride>=0)
            {
                settings.speexUwbLevel = settings.speexUwbOverride;
                settings.speexUwbLevel2 = settings.speexUwbOverride;
            }
            if(settings.g729Override>=0)
            {
                settings.g729Level = settings.g729Override;
            }
            if(settings.pcmuOverride>=0)
            {
                settings.pcmuLevel = settings.pcmuOverride;
            }
            if(settings.pcmaOverride>=0)
            {
                settings.pcmaLevel = settings.pcmaOverride;
            }
            if(settings.ilbcOverride>=0)
            {
                settings.ilbcLevel = settings.ilbcOverride;
            }
            if(settings.opusOverride>=0)
            {
                settings.opusLevel = settings.opusOverride;
            }
            if(settings.opusWbOverride>=0)
            {
                settings.opusWbLevel = settings.opusWbOverride;
                settings.opusLevel2 = settings.opusWbOverride;
            }
            if(settings.opusUwbOverride>=0)
            {
                settings.opusUwbLevel = settings.opusUwbOverride;
                settings.opusWbLevel2 = settings.opusUwbOverride;
            }
            if(settings.opusSwbOverride>=0)
            {
                settings.opusSwbLevel = settings.opusSwbOverride;
                settings.opusSwbLevel2 = settings.opusSwbOverride;
            }
        } 
        catch (Throwable t) 
        {  

        }

        // Audio-processing stage: PLC first, then AEC, denoise and gain, in that order because
        // each automatic choice reads the one before it.
        try
        {
            // plc_orig defaults to -1 when absent, which leaves plcSetting as it was. A value of 0
            // turns it off, and 1 or more turns it on. plcFinal then copies whatever plcSetting
            // holds.
            settings.plcOrig = settings.getInt("plc_orig", -1);
            if (settings.plcOrig >= 0) 
            {
                if (settings.plcOrig < 1) 
                {
                    settings.plcSetting = false;
                } 
                else
                {
                    settings.plcSetting = true;
                }
            }
            settings.plcFinal = settings.plcSetting;

            // These reads pass the current value as the default, so a missing key keeps what the
            // field already held. The later stages test these stored values.
            settings.denoiseOrig = settings.getInt("denoise_orig", settings.denoiseOrig);
            settings.agcOrig = settings.getInt("agc_orig", settings.agcOrig);
            settings.aecCalculated = settings.getInt("doaeccalculated", settings.aecCalculated);
            settings.aecorigt = settings.getString("aec_orig");
            settings.aecorigt = settings.getString("aectype");//will overwrite
            // The AEC mode is parsed from aec_orig when that setting is present. An unrecognised
            // aec_orig gives no match and falls back to auto.
            if (settings.getString("aec_orig", "").length() > 0) 
            {
                String selaec = settings.getString("aec_orig");
                // Wrapping in commas makes each mode match only as a whole comma-separated token.
                // Unlike the codec list, the value is not lower-cased, so the tests are case
                // sensitive: a value such as None matches nothing and ends as auto.
                selaec = "," + selaec + ",";
                phone.PutToDebugLog(5,"EVENT, selected aec is " + selaec);
                boolean aec_auto = false;
                boolean aec_dis = false;
                boolean aec_soft = false;
                boolean aec_native = false;
                boolean aec_fast = false;
                boolean aec_volume = false;

                // Modes are tried in this order, and only the first match is kept. For example,
                // ,2,software, gives software because software is tested before hardware.
                if(selaec.indexOf(",-1,")>=0||selaec.indexOf(",auto,")>=0)
                {
                    aec_auto=true;
                }
                else if(selaec.indexOf(",0,")>=0||selaec.indexOf(",none,")>=0)
                {
                    aec_dis=true;
                }
                else if(selaec.indexOf(",1,")>=0||selaec.indexOf(",software,")>=0)
                {
                    aec_soft=true;
                }
                else if(selaec.indexOf(",2,")>=0||selaec.indexOf(",hardware,")>=0)
                {
                    aec_native=true;
                }
                else if(selaec.indexOf(",3,")>=0||selaec.indexOf(",fast,")>=0)
                {
                    aec_fast=true;
                }
                else if(selaec.indexOf(",4,")>=0||selaec.indexOf(",volume,")>=0)
                {
                    aec_volume=true;
                }
                if(!aec_auto&&!aec_dis&&!aec_soft&&!aec_native&&!aec_fast&&!aec_volume)
                {
                    aec_auto=true;
                }
                if(aec_auto)
                {
                    aec_dis=false;
                    aec_soft=false;
                    aec_native=false;
                    aec_fast=false;
                    aec_volume=false;
                }
                if(aec_dis&&(aec_auto||aec_soft||aec_native||aec_fast||aec_volume))
                {
                    aec_dis=false;
                }
                phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 1");
                // aecOrig is mapped as follows: none gives 0, software 2 and auto 1. Hardware,
                // fast and volume also leave aecOrig at 0, so aec ends at 0 for them. They act
                // only through aecSetting, aecNative and aecForced.
                settings.aec = 0;
                settings.aecOrig = 0;
                if (aec_dis) 
                {
                    settings.aecOrig = 0;
                    settings.aec = 0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 2");
                } 
                else if (aec_soft) 
                {
                    settings.aecOrig = 2;
                    settings.aec = 2;
                } 
                else if (aec_auto) 
                {
                    settings.aecOrig = 1;
                    settings.aec = 1;
                }
                // The mode flags set the three sub-mode fields. none zeroes all of them, fast sets
                // aecSetting to 2, hardware sets aecNative to 2 and volume sets aecForced to 2.
                // Software and auto leave all three as they were; in auto mode a stored 1 is
                // resolved at the end of this block.
                if(aec_dis)
                {
                    settings.aecSetting=0;
                    settings.aecNative=0;
                    settings.aecForced=0;
                }
                else if(aec_fast)
                {
                    settings.aecSetting=2;
                }
                else if(aec_native)
                {
                    settings.aecNative=2;
                }
                if(aec_volume)
                {
                    settings.aecForced=2;
                }
                // decide the final aec state from the configuration, the measured signal level and the quality score
                if (settings.aecOrig < 1) 
                {
                    // Only aecOrig 0 or 2 is settled by the mode alone, and software gives aec 1
                    // here rather than the 2 written above. Auto, with aecOrig 1, falls through to
                    // the signal, aecCalculated and score tests below. Every branch of this chain
                    // writes 0 or 1.
                    settings.aec = 0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 3");
                } 
                else if (settings.aecOrig > 1) 
                {
                    settings.aec = 1;
                } 
                else if (settings.signalLevel>=0&&settings.aecCalculated==1) 
                {
                    // In auto mode the first four tests run in this order: aecCalculated 1 with a
                    // signal of 0 or more gives off, aecCalculated 2 with a signal of 0 or less
                    // gives on, a signal of -18 or less gives on, and 18 or more gives off. So
                    // aecCalculated 1 with signal -20 still ends on, and aecCalculated 2 with
                    // signal 20 ends off.
                    settings.aec = 0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 4");
                } 
                else if (settings.signalLevel<=0&&settings.aecCalculated==2) 
                {
                    settings.aec = 1;
                } 
                else if (settings.signalLevel<=-18) 
                {
                    settings.aec = 1;
                } 
                else if (settings.signalLevel>=18) 
                {
                    settings.aec = 0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 5");
                } 
                else if (settings.aecCalculated==1) 
                {
                    // Only signals strictly between -18 and 18 get this far. A plain aecCalculated
                    // of 1 or 2 now decides, and only when it is neither do the plus or minus 9
                    // bounds apply.
                    settings.aec = 0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 6");
                } 
                else if (settings.aecCalculated==2) 
                {
                    settings.aec = 1;
                } 
                else if (settings.signalLevel<=-9) 
                {
                    settings.aec = 1;
                } 
                else if (settings.signalLevel>=9) 
                {
                    settings.aec = 0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 7");
                } 
                else if (settings.agcOrig <= 1 && settings.denoiseOrig <= 1) 
                {
                    // With the signal strictly between -9 and 9 and no computed hint, the quality
                    // score decides. The bar is 1150 when agcOrig and denoiseOrig are both 1 or
                    // less, and 850 otherwise. For example, a score of 1000 gives off in the first
                    // case and on in the second.
                    if (settings.qualityScore() > 1150) 
                    {
                        settings.aec = 1;
                    } 
                    else 
                    {
                        settings.aec = 0;
                        phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 9");
                    }
                } 
                else if (settings.qualityScore() > 850) 
                {
                    settings.aec = 1;
                } 
                else 
                {
                    settings.aec = 0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 8");
                }
                if(aec_auto)
                {
                    // In auto mode an aecSetting of 1 is resolved to 0 or 2 from the score. An
                    // aecNative of 1 becomes 2 above 550 and 0 otherwise. Example: aec 1 with
                    // score 900 gives 0, aec 0 with score 800 gives 2, and a score of exactly 750
                    // gives 0.
                    if(settings.aecSetting==1)
                    {
                        if(settings.aec==1&&settings.qualityScore()<1000)
                        {
                            settings.aecSetting=0;
                        }
                        else if(settings.aec>1&&settings.qualityScore()<750)
                        {
                            settings.aecSetting=0;
                        }
                        else if(settings.qualityScore()>750)
                        {
                            settings.aecSetting=2;
                        }
                        else
                        {
                            settings.aecSetting=0;
                        }
                    }
                    if(settings.aecNative==1)
                    {
                        if(settings.qualityScore()>550)
                        {
                            settings.aecNative=2;
                        }
                        else
                        {
                            settings.aecNative=0;
                        }
                    }
                }
            }
            // This runs only when denoise_orig is set. Below 1 turns both denoiseSetting and
            // denoiseVal off, 2 gives 1 and 3 or more gives 2, and denoiseVal follows only when
            // fixedRemote is not 1. A value of exactly 1 leaves denoiseVal unchanged and picks
            // denoiseSetting from the quality score.
            if (settings.getString("denoise_orig", "").length() > 0) 
            {
                if (settings.denoiseOrig < 1) 
                {
                    settings.denoiseSetting = 0;
                    settings.denoiseVal = 0;
                } 
                else if (settings.denoiseOrig > 2) 
                {
                    settings.denoiseSetting = 2;
                    if(settings.fixedRemote != 1)
                    {
                        settings.denoiseVal = 2;
                    }
                } 
                else if (settings.denoiseOrig > 1) 
                {
                    settings.denoiseSetting = 1;
                    if(settings.fixedRemote != 1)
                    {
                        settings.denoiseVal = 1;
                    }
                } 
                else if (settings.aec > 0 || settings.agcOrig > 1 || settings.agcOrig > 1) 
                {
                    // The automatic bars depend on the AEC result just computed. With aec on or
                    // agcOrig above 1, a score over 1450 gives 2 and over 1250 gives 1; otherwise
                    // the bars are 1600 and 1350. For example, a score of 1300 gives 1 with aec on
                    // and 0 with it off.
                    if (settings.qualityScore() > 1450) 
                    {
                        settings.denoiseSetting = 2;
                    } 
                    else if (settings.qualityScore() > 1250) 
                    {
                        settings.denoiseSetting = 1;
                    } 
                    else 
                    {
                        settings.denoiseSetting = 0;
                    }
                } 
                else if (settings.qualityScore() > 1600) 
                {
                    settings.denoiseSetting = 2;
                } 
                else if (settings.qualityScore() > 1350) 
                {
                    settings.denoiseSetting = 1;
                } 
                else 
                {
                    settings.denoiseSetting = 0;
                }
            }
            // Gain follows the same pattern. An agc_orig below 1 turns agcVal and agcSetting off,
            // 2 gives 1 and 3 or more gives 2, and agcVal is held when fixedRemote is 1. A value
            // of exactly 1 chooses agcSetting from the score.
            if (settings.getString("agc_orig", "").length() > 0) 
            {
                if (settings.agcOrig < 1) 
                {
                    settings.agcVal = 0;
                    settings.agcSetting = 0;
                } 
                else if (settings.agcOrig > 2) 
                {
                    if(settings.fixedRemote != 1)
                    {
                        settings.agcVal = 2;
                    }
                    settings.agcSetting = 2;
                } 
                else if (settings.agcOrig > 1) 
                {
                    if(settings.fixedRemote != 1)
                    {
                        settings.agcVal = 1;
                    }
                    settings.agcSetting = 1;
                } 
                else if (settings.aec > 0) 
                {
                    // With aec on, a denoiseSetting of 2 lowers the bar for gain level 2 from 1550
                    // to 1400, and level 1 needs over 1100. So a score of 1450 gives 2 after
                    // denoise level 2 and 1 otherwise, which is why denoise is settled first.
                    if (settings.denoiseSetting > 1 && settings.qualityScore() > 1400)
                    {
                        settings.agcSetting = 2;
                    }
                    else if (settings.qualityScore() > 1550)
                    {
                        settings.agcSetting = 2;
                    } 
                    else if (settings.qualityScore() > 1100)
                    {
                        settings.agcSetting = 1;
                    }
                    else 
                    {
                        settings.agcSetting = 0;
                    }
                } 
                else
                {
                    // With aec off, the bars are 1550 and 1300, and the denoise level plays no
                    // part.
                    if (settings.qualityScore() > 1550)
                    {
                        settings.agcSetting = 2;
                    }
                    else if (settings.qualityScore() > 1300)
                    {
                        settings.agcSetting = 1;
                    }
                    else
                    {
                        settings.agcSetting = 0;
                    }
                }
            }
            // The values logged here include those left unchanged when their keys were absent and
            // the matching blocks above were skipped.
            phone.PutToDebugLog(5,"EVENT, autovalues aec: " +  PhoneEngine.intToString(settings.aec) + ", aecfast: " + PhoneEngine.intToString(settings.aecSetting) + ", aecnative: " + PhoneEngine.intToString(settings.aecNative) + ", aecorig: " + PhoneEngine.intToString(settings.aecOrig) + ", agc: " + PhoneEngine.intToString(settings.agcSetting) + ", denoise: " +PhoneEngine.intToString( settings.denoiseSetting) + ", plc: " + settings.boolText(settings.plcSetting));
        }    
        catch (Throwable t) 
        {  
        
        }
        // Limit stage. Unlike the earlier stages, it logs what it catches.
        try
        {
            // Limiting is on when limitMode is above 0, or when it is negative and the engine
            // default asks for it; together with a low-delay path, this holds the Wb, Uwb and Swb
            // variants of Speex and Opus to 1 in both fields. The cap applies only when one of the
            // seven other codecs is above 1, so at least one codec stays above 1 after it.
            if((settings.limitMode>0||(settings.limitMode<0&&PhoneEngine.limitDefault))&&(settings.ilbcLevel>1||settings.pcmaLevel>1||settings.pcmuLevel>1||settings.g729Level>1||settings.speexLevel>1||settings.opusLevel>1||settings.gsmLevel>1)&&settings.isLowDelay())
            {
                if(settings.speexWbLevel>1)
                {
                    settings.speexWbLevel=1;
                }
                if(settings.speexUwbLevel>1)
                {
                    settings.speexUwbLevel=1;
                }
                if(settings.speexWbLevel2>1)
                {
                    settings.speexWbLevel2=1;
                }
                if(settings.speexUwbLevel2>1)
                {
                    settings.speexUwbLevel2=1;
                }
                if(settings.opusWbLevel>1)
                {
                    settings.opusWbLevel=1;
                }
                if(settings.opusUwbLevel>1)
                {
                    settings.opusUwbLevel=1;
                }
                if(settings.opusSwbLevel>1)
                {
                    settings.opusSwbLevel=1;
                }
                if(settings.opusWbLevel2>1)
                {
                    settings.opusWbLevel2=1;
                }
                if(settings.opusUwbLevel2>1)
                {
                    settings.opusUwbLevel2=1;
                }
                if(settings.opusSwbLevel2>1)
                {
                    settings.opusSwbLevel2=1;
                }
            }
            // A failing network check sets aec, denoiseSetting, mixVal and agcSetting to 0,
            // whatever the earlier steps chose. Nothing later in this method writes these four
            // fields again.
            if(!settings.isNetworkOk())
            {
                phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
                settings.aec = 0;
                settings.denoiseSetting = 0;
                settings.mixVal = 0;
                settings.agcSetting = 0;
            }
            // Trust caps apply only when the server string lacks settings.domain. Below 30 drops
            // G.729. Below 40 drops Speex Wb and Uwb, iLBC, extraEnabled and wb. 20 or less drops
            // Speex, GSM and lowLevel. While PhoneEngine.uiMode is below 2, the Opus Wb, Uwb and
            // Swb variants go below 40, and plain Opus at 20 or less. For example, trustLevel 35
            // with uiMode 0 keeps G.729, Speex, GSM and Opus, but turns off Speex Wb and Uwb, the
            // three Opus variants, iLBC, extraEnabled and wb.
            if(phone.serverdomainandport.indexOf(settings.domain)<0)
            {
                if(settings.trustLevel < 30)
                {
                    settings.g729Level = 0;
                }
                if(settings.trustLevel < 40)
                {
                    settings.speexWbLevel = 0;
                }
                if(settings.trustLevel < 40)
                {
                    settings.speexUwbLevel = 0;
                }
                if(settings.trustLevel <= 20)
                {
                    settings.speexLevel = 0;
                }
                if(settings.trustLevel < 40 && PhoneEngine.uiMode < 2)
                {
                    settings.opusWbLevel = 0;
                }
                if(settings.trustLevel < 40 && PhoneEngine.uiMode < 2)
                {
                    settings.opusUwbLevel = 0;
                }
                if(settings.trustLevel < 40 && PhoneEngine.uiMode < 2)
                {
                    settings.opusSwbLevel = 0;
                }
                if(settings.trustLevel <= 20 && PhoneEngine.uiMode < 2)
                {
                    settings.opusLevel = 0;
                }
                if(settings.trustLevel <= 20)
                {
                    settings.gsmLevel = 0;
                }
                if(settings.trustLevel < 40)
                {
                    settings.extraEnabled = false;
                }
                if(settings.trustLevel < 40)
                {
                    settings.ilbcLevel = 0;
                }
                // iLBC is already 0 below 40, so this test acts only for trustLevel 40 to 49. It
                // clears iLBC unless phoneType is 3, serverType is 4, the product is one of the
                // two names listed, or isAllowed returns true.
                if(settings.trustLevel < 50 && settings.ilbcLevel > 0 && PhoneEngine.phoneType != 3 && PhoneEngine.serverType != 4 && !PhoneEngine.product.equalsIgnoreCase("acmemobile") && !PhoneEngine.product.equalsIgnoreCase("acmedesktop") && !settings.isAllowed())
                {
                    settings.ilbcLevel = 0;
                }
                if(settings.trustLevel <= 20)
                {
                    settings.lowLevel = 0;
                }
                if(settings.trustLevel < 40)
                {
                    settings.wb = false;
                }
            }
            // The second level fields are copied from the primary ones after all the caps. This
            // replaces whatever the earlier stages wrote into them, and both fields of each Speex
            // and Opus variant leave this point equal.
            settings.speexLevel2 = settings.speexLevel;
            settings.speexWbLevel2 = settings.speexWbLevel;
            settings.speexUwbLevel2 = settings.speexUwbLevel;
            settings.opusLevel2 = settings.opusLevel;
            settings.opusWbLevel2 = settings.opusWbLevel;
            settings.opusUwbLevel2 = settings.opusUwbLevel;
            settings.opusSwbLevel2 = settings.opusSwbLevel;
            // A codec whose load failed is zeroed after the overrides, so a failed load wins even
            // over an explicit override.
            if(settings.g729Status == PhoneEngine.LOAD_FAILED)
            {
                phone.PutToDebugLog(3,"WARNING,disabling codec g729 because cannot load");
                settings.g729Level = 0;
            }
            if(settings.gsmStatus == PhoneEngine.LOAD_FAILED)
            {
                settings.gsmLevel = 0;
            }
            // keep at least one codec enabled
            if(settings.ilbcLevel < 2 && settings.pcmaLevel < 2 && settings.pcmuLevel < 2 && settings.g729Level < 2 && settings.speexLevel < 2 && settings.gsmLevel < 2 && settings.speexWbLevel < 2 && settings.speexUwbLevel < 2 && settings.opusLevel < 2 && settings.opusWbLevel < 2 && settings.opusUwbLevel < 2 && settings.opusSwbLevel < 2)
            {
                // This is reached when every one of the twelve primary levels is below 2. PCMU
                // becomes 2, and PCMA is raised to at least 1. For example, if the trust caps
                // leave everything at 0 or 1, PCMU ends at 2 and a PCMA of 0 becomes 1.
                settings.pcmuLevel = 2;
                if(settings.pcmaLevel < 1)
                {
                    settings.pcmaLevel = 1;
                }
            }
        }
        catch(Throwable e)
        {
            // Logged at level 3 with the tag init 0002. Any steps of this block after the failing
            // line are skipped.
            settings.logError(3,"init 0002",e);
        }
        // This is outside any try block, so an exception from LoadSettings leaves applySettings3,
        // and the look-and-feel and color stage never runs.
        if(settings.reloadOnStart)
        {
            phone.LoadSettings();//reload after
        }
        // Everything below restyles the window and is skipped unless lookAndFeelEnabled is set.
        // Each setting has its own try, so one bad value does not stop the others.
        if(settings.lookAndFeelEnabled)
        {
            try 
            {
                String lookandfeel = settings.getString("lookandfeel", "").trim();
                // Names are matched ignoring case, and platform and system both select the system
                // look. An empty value changes nothing and skips the refresh. An unrecognised name
                // sets no look but still reaches the refresh call.
                if(lookandfeel.length()>0)
                {
                    if(lookandfeel.equalsIgnoreCase("motif"))
                    {
                        // If a named look cannot be loaded, setLookAndFeel throws, the catch
                        // discards it, and the refresh below is skipped.
                        UIManager.setLookAndFeel(
                           "com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                    }
                    else if(lookandfeel.equalsIgnoreCase("nimbus"))
                    {
                        // Nimbus is looked up among the installed looks by its display name. If it
                        // is not found, the look stays as it was, yet the component tree is still
                        // refreshed.
                        for 
                        (UIManager.LookAndFeelInfo i:UIManager.getInstalledLookAndFeels()) 
                        {
                            if ("Nimbus".equals(i.getName()))
                            {
                                UIManager.setLookAndFeel(i.getClassName());
                                break;
                            }
                        }
                    }
                    else if(lookandfeel.equalsIgnoreCase("metal"))
                    {
                        UIManager.setLookAndFeel(
                           "javax.swing.plaf.metal.MetalLookAndFeel");
                    }
                    else if(lookandfeel.equalsIgnoreCase("windows"))
                    {
                        UIManager.setLookAndFeel(
                           "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                    }
                    else if(lookandfeel.equalsIgnoreCase("mac"))
                    {
                        UIManager.setLookAndFeel(
                           "javax.swing.plaf.mac.MacLookAndFeel");
                    }
                    else if(lookandfeel.equalsIgnoreCase("platform"))
                    {
                        UIManager.setLookAndFeel(
                           UIManager.getSystemLookAndFeelClassName());
                    } 
                    else if(lookandfeel.equalsIgnoreCase("system"))
                    {
                        UIManager.setLookAndFeel(
                           UIManager.getSystemLookAndFeelClassName());
                    } 
                    // The widgets exist already: they take the new look only when told to.
                    SwingUtilities.updateComponentTreeUI(phone);
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                // The raw text is stored on the window even when empty. Black, in any case, also
                // switches the default text color to white and applies it to label5. label5 can be
                // recolored later, first by the label foreground and then by the status color.
                String color_background = settings.getString("color_background", "");
                phone.color_background = color_background;
                if(color_background!=null&&color_background.toLowerCase().equalsIgnoreCase("black"))
                {
                    phone.deftextcolor = Color.white;
                    phone.label5.setForeground(phone.deftextcolor);
                }
                if(color_background.length()>0)
                {
                    phone.setBackground(settings.parseColor(color_background,phone.getBackground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                // Only the window's own foreground changes here; unlike the background, the raw
                // text is not stored on the window.
                String color_foreground = settings.getString("color_foreground", "");
                if(color_foreground.length()>0)
                {
                    phone.setForeground(settings.parseColor(color_foreground,phone.getForeground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                // The raw text is stored on the window, and the same parsed color goes to each
                // listed label and both jLabel fields.
                String color_label_background = settings.getString("color_label_background", "");
                phone.color_label_background = color_label_background;
                if(color_label_background.length()>0)
                {
                    phone.label1.setBackground(settings.parseColor(color_label_background,phone.label1.getBackground()));
                    phone.label2.setBackground(settings.parseColor(color_label_background,phone.label2.getBackground()));
                    phone.label3.setBackground(settings.parseColor(color_label_background,phone.label3.getBackground()));
                    phone.label4.setBackground(settings.parseColor(color_label_background,phone.label4.getBackground()));
                    phone.label5.setBackground(settings.parseColor(color_label_background,phone.label5.getBackground()));
                    phone.label7.setBackground(settings.parseColor(color_label_background,phone.label7.getBackground()));
                    phone.jLabel2.setBackground(settings.parseColor(color_label_background,phone.jLabel2.getBackground()));
                    phone.jLabel3.setBackground(settings.parseColor(color_label_background,phone.jLabel3.getBackground()));
                    phone.label7.setBackground(settings.parseColor(color_label_background,phone.label7.getBackground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                String color_label_foreground = settings.getString("color_label_foreground", "");
                phone.color_label_foreground = color_label_foreground;
                if(color_label_foreground.length()>0)
                {
                    phone.label1.setForeground(settings.parseColor(color_label_foreground,phone.label1.getForeground()));
                    phone.label2.setForeground(settings.parseColor(color_label_foreground,phone.label2.getForeground()));
                    phone.label3.setForeground(settings.parseColor(color_label_foreground,phone.label3.getForeground()));
                    phone.label4.setForeground(settings.parseColor(color_label_foreground,phone.label4.getForeground()));
                    phone.label5.setForeground(settings.parseColor(color_label_foreground,phone.label5.getForeground()));
                    phone.label7.setForeground(settings.parseColor(color_label_foreground,phone.label7.getForeground()));
                    phone.jLabel2.setForeground(settings.parseColor(color_label_foreground,phone.jLabel2.getForeground()));
                    phone.jLabel3.setForeground(settings.parseColor(color_label_foreground,phone.jLabel3.getForeground()));
                    phone.label7.setForeground(settings.parseColor(color_label_foreground,phone.label7.getForeground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                // Applied to the four text fields, the password field among them; the raw text is
                // stored on the window first.
                String color_edit_background = settings.getString("color_edit_background", "");
                phone.color_edit_background = color_edit_background;
                if(color_edit_background.length()>0)
                {
                    phone.field_username.setBackground(settings.parseColor(color_edit_background,phone.field_username.getBackground()));
                    phone.field_server.setBackground(settings.parseColor(color_edit_background,phone.field_server.getBackground()));
                    phone.field_password.setBackground(settings.parseColor(color_edit_background,phone.field_password.getBackground()));
                    phone.field_callto.setBackground(settings.parseColor(color_edit_background,phone.field_callto.getBackground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                String color_edit_foreground = settings.getString("color_edit_foreground", "");
                phone. color_edit_foreground = color_edit_foreground;
                if(color_edit_foreground.length()>0)
                {
                    phone.field_username.setForeground(settings.parseColor(color_edit_foreground,phone.field_username.getForeground()));
                    phone.field_server.setForeground(settings.parseColor(color_edit_foreground,phone.field_server.getForeground()));
                    phone.field_password.setForeground(settings.parseColor(color_edit_foreground,phone.field_password.getForeground()));
                    phone.field_callto.setForeground(settings.parseColor(color_edit_foreground,phone.field_callto.getForeground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                // The color_buton keys are read with that spelling, so stored settings must use it
                // too. The dial buttons jButton1 to jButton12 take their colors from the separate
                // dial keys further down.
                String color_buton_background = settings.getString("color_buton_background", "");
                phone.color_buton_background = color_buton_background;
                if(color_buton_background.length()>0)
                {
                    phone.jButton14.setBackground(settings.parseColor(color_buton_background,phone.jButton14.getBackground()));
                    phone.jButton15.setBackground(settings.parseColor(color_buton_background,phone.jButton15.getBackground()));
                    phone.jButton16.setBackground(settings.parseColor(color_buton_background,phone.jButton16.getBackground()));
                    phone.jButton23.setBackground(settings.parseColor(color_buton_background,phone.jButton23.getBackground()));
                    phone.button1.setBackground(settings.parseColor(color_buton_background,phone.button1.getBackground()));
                    phone.jButton20.setBackground(settings.parseColor(color_buton_background,phone.jButton20.getBackground()));
                    phone.jButton21.setBackground(settings.parseColor(color_buton_background,phone.jButton21.getBackground()));
                    phone.jButton22.setBackground(settings.parseColor(color_buton_background,phone.jButton22.getBackground()));
                    phone.jButton24.setBackground(settings.parseColor(color_buton_background,phone.jButton24.getBackground()));
                    phone.jButton13.setBackground(settings.parseColor(color_buton_background,phone.jButton13.getBackground()));
                    phone.button2.setBackground(settings.parseColor(color_buton_background,phone.button2.getBackground()));
                    phone.jButton18.setBackground(settings.parseColor(color_buton_background,phone.jButton18.getBackground()));
                    phone.jButton25.setBackground(settings.parseColor(color_buton_background,phone.jButton25.getBackground()));
                    phone.jButton17.setBackground(settings.parseColor(color_buton_background,phone.jButton17.getBackground()));
                    phone.jButton19.setBackground(settings.parseColor(color_buton_background,phone.jButton19.getBackground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                String color_buton_foreground = settings.getString("color_buton_foreground", "");
                phone.color_buton_foreground = color_buton_foreground;
                if(color_buton_foreground.length()>0)
                {
                    phone.jButton14.setForeground(settings.parseColor(color_buton_foreground,phone.jButton14.getForeground()));
                    phone.jButton15.setForeground(settings.parseColor(color_buton_foreground,phone.jButton15.getForeground()));
                    phone.jButton16.setForeground(settings.parseColor(color_buton_foreground,phone.jButton16.getForeground()));
                    phone.jButton23.setForeground(settings.parseColor(color_buton_foreground,phone.jButton23.getForeground()));
                    phone.button1.setForeground(settings.parseColor(color_buton_foreground,phone.button1.getForeground()));
                    phone.jButton20.setForeground(settings.parseColor(color_buton_foreground,phone.jButton20.getForeground()));
                    phone.jButton21.setForeground(settings.parseColor(color_buton_foreground,phone.jButton21.getForeground()));
                    phone.jButton22.setForeground(settings.parseColor(color_buton_foreground,phone.jButton22.getForeground()));
                    phone.jButton24.setForeground(settings.parseColor(color_buton_foreground,phone.jButton24.getForeground()));
                    phone.jButton13.setForeground(settings.parseColor(color_buton_foreground,phone.jButton13.getForeground()));
                    phone.button2.setForeground(settings.parseColor(color_buton_foreground,phone.button2.getForeground()));
                    phone.jButton18.setForeground(settings.parseColor(color_buton_foreground,phone.jButton18.getForeground()));
                    phone.jButton25.setForeground(settings.parseColor(color_buton_foreground,phone.jButton25.getForeground()));
                    phone.jButton17.setForeground(settings.parseColor(color_buton_foreground,phone.jButton17.getForeground()));
                    phone.jButton19.setForeground(settings.parseColor(color_buton_foreground,phone.jButton19.getForeground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                // The dial colors go to jButton1 through jButton12, and neither dial value is
                // stored on the window.
                String color_buton_dial_background = settings.getString("color_buton_dial_background", "");
                if(color_buton_dial_background.length()>0)
                {
                    phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton1.getBackground()));
                    phone.jButton2.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton2.getBackground()));
                    phone.jButton3.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton3.getBackground()));
                    phone.jButton4.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton4.getBackground()));
                    phone.jButton5.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton5.getBackground()));
                    phone.jButton6.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton6.getBackground()));
                    phone.jButton7.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton7.getBackground()));
                    phone.jButton8.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton8.getBackground()));
                    phone.jButton9.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton9.getBackground()));
                    phone.jButton10.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton10.getBackground()));
                    phone.jButton11.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton11.getBackground()));
                    phone.jButton12.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton12.getBackground()));
                    phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton1.getBackground()));
                    phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton1.getBackground()));
                    phone.jButton1.setBackground(settings.parseColor(color_buton_dial_background,phone.jButton1.getBackground()));

                }
            }
            catch (Throwable t) 
            {  
            
            }
            try 
            {
                
                String color_buton_dial_foreground = settings.getString("color_buton_dial_foreground", "");
                if(color_buton_dial_foreground.length()>0)
                {
                    phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton1.getForeground()));
                    phone.jButton2.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton2.getForeground()));
                    phone.jButton3.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton3.getForeground()));
                    phone.jButton4.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton4.getForeground()));
                    phone.jButton5.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton5.getForeground()));
                    phone.jButton6.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton6.getForeground()));
                    phone.jButton7.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton7.getForeground()));
                    phone.jButton8.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton8.getForeground()));
                    phone.jButton9.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton9.getForeground()));
                    phone.jButton10.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton10.getForeground()));
                    phone.jButton11.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton11.getForeground()));
                    phone.jButton12.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton12.getForeground()));
                    phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton1.getForeground()));
                    phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton1.getForeground()));
                    phone.jButton1.setForeground(settings.parseColor(color_buton_dial_foreground,phone.jButton1.getForeground()));

                }
            }
            catch (Throwable t) 
            {  
            
            }                                
            try 
            {
                
                // These colors reach the check box and the four sliders. The background text is
                // not stored on the window, while the foreground text below is.
                String color_other_background = settings.getString("color_other_background", "");
                if(color_other_background.length()>0)
                {
                    phone.jCheckBox1.setBackground(settings.parseColor(color_other_background,phone.jCheckBox1.getBackground()));
                    phone.jSlider1.setBackground(settings.parseColor(color_other_background,phone.jSlider1.getBackground()));
                    phone.jSlider2.setBackground(settings.parseColor(color_other_background,phone.jSlider2.getBackground()));
                    phone.jSlider3.setBackground(settings.parseColor(color_other_background,phone.jSlider3.getBackground()));
                    phone.jSlider4.setBackground(settings.parseColor(color_other_background,phone.jSlider4.getBackground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }  
            try 
            {
                
                String color_other_foreground = settings.getString("color_other_foreground", "");
                phone. color_other_foreground = color_other_foreground;
                if(color_other_foreground.length()>0)
                {
                    phone.jCheckBox1.setForeground(settings.parseColor(color_other_foreground,phone.jCheckBox1.getForeground()));
                    phone.jSlider1.setForeground(settings.parseColor(color_other_foreground,phone.jSlider1.getForeground()));
                    phone.jSlider2.setForeground(settings.parseColor(color_other_foreground,phone.jSlider2.getForeground()));
                    phone.jSlider3.setForeground(settings.parseColor(color_other_foreground,phone.jSlider3.getForeground()));
                    phone.jSlider4.setForeground(settings.parseColor(color_other_foreground,phone.jSlider4.getForeground()));
                }
            }
            catch (Throwable t) 
            {  
            
            }  
            try 
            {
                // Both engine flags must be on for jButton23 to be relabelled and given its
                // tooltip. The colors it took from the button keys above are kept.
                if(PhoneEngine.showSettingsButton&&PhoneEngine.deviceSelect)
                {
                    phone.jButton23.setText("Settings");
                    phone.jButton23.setToolTipText("Select audio and video device");
                }
                            
                // The status color counts as set only when parseColor returns an object other than
                // the very Color.yellow passed in, since the test compares references. In that
                // case status colors are turned off, and label5 and jLabel1xx take the chosen
                // color, after every earlier label5 color.
                Color c=settings.parseColor(settings.getString("color_status", ""),Color.yellow);
                if(c!=Color.yellow)
                {
                    phone.usestatuscolors=false;
                    phone.label5.setForeground(c);
                    phone.jLabel1xx.setForeground(c);
                }
            }
            catch (Throwable t) 
            {  
            
            }  
        }       
    }
}
