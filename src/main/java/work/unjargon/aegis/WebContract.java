package work.unjargon.aegis;

/**
 * JavaScript bootstrap injected into the Aegis pages.
 *
 * <p>It implements the native bridge protocol and the CSS/DOM adaptations
 * used by the Android client.
 */
final class WebContract {
    static final String SCRIPT = """
        (() => {
          if (window.__aegisAndroidContractInstalled) {
            window.__aegisAndroidPublishState?.();
            return;
          }
          window.__aegisAndroidContractInstalled = true;

          const nativeRuntime = {port:null,session:'',generation:-1,capabilities:{},pending:new Map(),nextId:0};
          const callOwner = () => typeof callSession === 'undefined' ? null : callSession.capture();
          const currentCallOwner = owner => !owner || callSession.isCurrent(owner);
          let nativeCameraCatalog = [];
          const rejectNativePending = reason => {
            for (const entry of nativeRuntime.pending.values()) {
              clearTimeout(entry.timer);
              entry.owner?.signal.removeEventListener('abort',entry.cancel);
              entry.reject(Error(reason));
            }
            nativeRuntime.pending.clear();
          };
          const nativeCall = (method, params={}) => new Promise((resolve,reject) => {
            if (!nativeRuntime.port || !nativeRuntime.session) { reject(Error('native-bridge-unavailable')); return; }
            if(nativeRuntime.pending.size>=128){reject(Error('native-command-limit'));return;}
            const owner = callOwner(), generation = owner?.generation ?? 0;
            const action = ['call.close','call.closePeer','call.release','call.dataAck'].includes(method) ? 'teardown'
              : method.startsWith('call.') && !['call.track','call.stats','call.getParameters'].includes(method) ? 'capture'
              : method === 'requestMediaPermissions' ? 'permissions'
              : ['saveFile','saveFileChunk','finishSaveFile'].includes(method) ? (params.contactBackup === true ? 'contacts' : 'file')
              : /^(start|activate|set|add)(Camera|Microphone|AudioPlayback|ScreenShare)/.test(method) ? 'capture'
              : 'inspect';
            if (owner && !callSession.permits(owner,action)) { reject(Error('native-call-retired')); return; }
            if (nativeRuntime.generation !== generation) {
              rejectNativePending('native-call-retired');
              nativeRuntime.generation = generation;
              nativeRuntime.port.postMessage(JSON.stringify({v:1,session:nativeRuntime.session,method:'bindCallGeneration',generation}));
            }
            const id = ++nativeRuntime.nextId;
            const timeout = ['saveFile','saveFileChunk','finishSaveFile'].includes(method) ? 120000 : ['startScreenShare','call.screen','requestMediaPermissions','unlockIncomingAnswer'].includes(method) ? 60000 : method === 'playTone' ? 20000 : ['startCamera','startMicrophone','startAudioPlayback'].includes(method) ? 15000 : 5000;
            const cancel = () => {
              nativeRuntime.pending.delete(id);
              clearTimeout(timer);
              reject(Error('native-call-retired'));
            };
            const timer = setTimeout(() => {
              if(['call.camera','call.microphone','call.screen'].includes(method)){
                const entry=nativeRuntime.pending.get(id);
                if(entry)entry.resolve=value=>{if(value?.id)nativeCall('call.release',{id:value.id}).catch(()=>{});};
              }else{
                nativeRuntime.pending.delete(id);
                owner?.signal.removeEventListener('abort',cancel);
              }
              reject(Object.assign(Error('native-bridge-timeout'),{nativeMethod:method}));
            }, timeout);
            nativeRuntime.pending.set(id,{resolve,reject,timer,owner,cancel});
            owner?.signal.addEventListener('abort',cancel,{once:true});
            try {
              nativeRuntime.port.postMessage(method==='call.sendData'?AegisNativeCallRuntime.encodeFrame(generation,id,params.peer,params.data,params.binary):JSON.stringify({v:1,session:nativeRuntime.session,generation,id,method,params}));
            } catch (error) {
              clearTimeout(timer);
              owner?.signal.removeEventListener('abort',cancel);
              nativeRuntime.pending.delete(id);
              reject(error);
            }
          });
          window.AegisNativeRuntime = Object.freeze({
            protocol:1,
            call:nativeCall,send:(peer,data,binary)=>nativeCall('call.sendData',{peer,data,binary}),
            capabilities:() => Object.freeze({...nativeRuntime.capabilities}),
            cameraLenses:() => Object.freeze(nativeCameraCatalog.map(camera => Object.freeze({...camera})))
          });
          window.__aegisAndroidUnlockIncomingAnswer = invitation =>
            nativeCall('unlockIncomingAnswer',{contact:invitation.contactId,id:invitation.id});
          window.addEventListener('message', event => {
            // Only the app's postWebMessage has no source window; other windows and frames are ignored.
            if (event.source !== null) return;
            let init;
            try { init = typeof event.data === 'string' ? JSON.parse(event.data) : event.data; } catch { return; }
            if (!init || init.type !== 'aegis-native-init' || init.v !== 1 || typeof init.session !== 'string' || !event.ports?.[0]) return;
            rejectNativePending('native-bridge-replaced');
            try { nativeRuntime.port?.close(); } catch {}
            nativeRuntime.port = event.ports[0];
            nativeRuntime.session = init.session;
            nativeRuntime.generation = -1;
            nativeRuntime.capabilities = init.capabilities && typeof init.capabilities === 'object' ? {...init.capabilities} : {};
            nativeRuntime.port.onmessage = replyEvent => {
              if(replyEvent.data instanceof ArrayBuffer){
                try{
                  const frame=AegisNativeCallRuntime.decodeFrame(replyEvent.data);
                  if(frame.generation!==nativeRuntime.generation||frame.generation!==(callOwner()?.generation??0))return;
                  window.dispatchEvent(new CustomEvent('aegis-native-data',{detail:frame}));
                  nativeCall('call.dataAck',{sequence:frame.request}).catch(()=>{});
                }catch{}
                return;
              }
              let reply;
              try { reply = JSON.parse(replyEvent.data); } catch { return; }
              if (reply?.v !== 1 || reply.session !== nativeRuntime.session) return;
              if (reply.generation !== nativeRuntime.generation || reply.generation !== (callOwner()?.generation ?? 0)) return;
              if (reply.type === 'event' && typeof reply.name === 'string') {
                window.dispatchEvent(new CustomEvent('aegis-native-event',{
                  detail:{name:reply.name,payload:reply.payload&&typeof reply.payload==='object'?reply.payload:{}}
                }));
                return;
              }
              if (!Number.isSafeInteger(reply.id)) return;
              const entry = nativeRuntime.pending.get(reply.id);
              if (!entry) return;
              nativeRuntime.pending.delete(reply.id);
              clearTimeout(entry.timer);
              entry.owner?.signal.removeEventListener('abort',entry.cancel);
              if (!currentCallOwner(entry.owner)) { entry.reject(Error('native-call-retired')); return; }
              if (reply.ok) entry.resolve(reply.result);
              else entry.reject(Error(String(reply.error || 'native-error')));
            };
            nativeRuntime.port.start?.();
            document.documentElement.dataset.aegisNativeProtocol = '1';
            document.documentElement.dataset.aegisNativeApplication = String(init.applicationId || '');
            window.dispatchEvent(new CustomEvent('aegis-native-ready',{detail:{protocol:1,platform:init.platform||'',capabilities:{...nativeRuntime.capabilities}}}));
            window.__aegisAndroidBridgeReady?.();
          }, true);

          const style = document.createElement('style');
          style.id = 'aegis-android-floating-style';
          style.textContent = `
            #hudPipBtn{display:none!important}
            html.aegis-android-floating,html.aegis-android-floating body{margin:0!important;width:100%!important;height:100%!important;overflow:hidden!important;background:#000!important}
            html.aegis-android-floating body>*:not(.shell){display:none!important}
            html.aegis-android-floating .shell,html.aegis-android-floating .grid,html.aegis-android-floating .stage{position:fixed!important;inset:0!important;width:100%!important;height:100%!important;min-height:0!important;margin:0!important;padding:0!important;border:0!important;border-radius:0!important;background:#000!important;overflow:hidden!important}
            html.aegis-android-floating .top,html.aegis-android-floating .mobile-home-brand,html.aegis-android-floating .side,html.aegis-android-floating .stage>*:not(#remoteVideo):not(#localVideo):not(#cameraSource):not(#callTeardownCover){display:none!important}
            html.aegis-android-floating #callTeardownCover:not(.hidden){display:block!important;background:#000!important}
            html.aegis-android-floating :is(#remoteVideo,#localVideo){display:block!important;position:absolute!important;pointer-events:none!important;transform:none!important;background:#000!important;opacity:0!important;visibility:hidden!important;object-fit:contain!important}
            html.aegis-android-floating.aegis-floating-primary-remote #remoteVideo,html.aegis-android-floating.aegis-floating-primary-self #localVideo{z-index:1!important;inset:0!important;width:100%!important;height:100%!important;border:0!important;border-radius:0!important;box-shadow:none!important;opacity:1!important;visibility:visible!important}
            html.aegis-android-floating.aegis-floating-primary-self #localVideo{transform:var(--aegis-floating-primary-self-transform,none)!important}
            html.aegis-android-floating.aegis-floating-primary-remote.aegis-floating-has-self-preview #localVideo{z-index:2!important;inset:auto var(--aegis-floating-self-right,2%) var(--aegis-floating-self-bottom,16%) auto!important;width:auto!important;height:calc(max(var(--aegis-floating-self-height,10%),min(22.5vh,26vw)) * var(--aegis-floating-self-scale,1))!important;aspect-ratio:var(--aegis-floating-self-aspect,.5625)!important;object-fit:var(--aegis-floating-self-object-fit,cover)!important;transform:var(--aegis-floating-self-transform,none)!important;background:var(--aegis-floating-self-background,#0c1814)!important;border:var(--aegis-floating-self-border,1px solid #ffffff35)!important;border-radius:var(--aegis-floating-self-radius,8%)!important;box-shadow:var(--aegis-floating-self-shadow,0 10px 30px #0008)!important;opacity:1!important;visibility:visible!important}
            @media (max-aspect-ratio:1/1){html.aegis-android-floating.aegis-floating-primary-remote.aegis-floating-has-self-preview #localVideo{inset:2% 2% auto auto!important}}
            html.aegis-android-client video::-webkit-media-controls,html.aegis-android-client video::-webkit-media-controls-overlay-play-button,html.aegis-android-client video::-webkit-media-controls-start-playback-button{display:none!important;-webkit-appearance:none!important;opacity:0!important;pointer-events:none!important}
            html.aegis-android-floating video::-webkit-media-controls{display:none!important}
            html.aegis-android-floating #cameraSource{position:fixed!important;width:1px!important;height:1px!important;opacity:.001!important;pointer-events:none!important}
          `;
          document.head.append(style);
          document.documentElement.classList.add('aegis-android-client');

          window.__aegisAndroidOpenDeepLink = async value => {
            let target;
            try { target=new URL(String(value||''),location.href); } catch { return false; }
            if(target.origin!==location.origin)return false;
            const journey=document.documentElement.dataset.journey||'',active=['creating','waiting','joining','connected','reconnecting'].includes(journey);
            const targetRoom=target.searchParams.get('line')||'',currentRoom=typeof room==='string'?room:'';
            const sameHome=journey==='home'&&target.pathname==='/'&&target.searchParams.get('home')==='1'&&!targetRoom;
            if(sameHome||(active&&targetRoom&&targetRoom===currentRoom))return true;
            if(active){
              const accepted=await showCallTabSwitchDialog();
              if(!accepted)return false;
              await yieldCallForConfirmedTabSwitch();
            }
            location.assign(target.href);
            return true;
          };
          window.__aegisAndroidPause = () => {
            if(!document.documentElement.classList.contains('aegis-android-floating')&&typeof onAppBackgrounded==='function')onAppBackgrounded();
            return true;
          };
          window.__aegisAndroidResume = () => {
            if(document.hidden)return false;
            if(typeof onAppForegrounded==='function'){
              if(typeof appForegrounded==='boolean')appForegrounded=false;
              onAppForegrounded();
            }else if(typeof restoreForegroundState==='function')restoreForegroundState().catch(()=>{});
            queueMicrotask(maybeStartNativeCamera);
            queueMicrotask(maybeStartNativeAudio);
            return true;
          };

          const nativeSaveBlob = async link => {
            const owner=callOwner();
            // Use the exact transferred Blob; fetching a blob URL is blocked by the page CSP.
            const blob=link._aegisFileBlob;
            if(!(blob instanceof Blob))return false;
            if(!currentCallOwner(owner))return false;
            const name=String(link.download||'Aegis file').replace(/[\\r\\n\\u0000]/g,'').slice(0,255)||'Aegis file';
            const started=await nativeCall('saveFile',{name,mime:blob.type||'application/octet-stream',size:blob.size});
            const session=String(started?.session||'');
            if(!session)return false;
            try{
              const chunkSize=262144;
              for(let offset=0;offset<blob.size;offset+=chunkSize){
                if(!currentCallOwner(owner))return false;
                const chunk=blob.slice(offset,Math.min(blob.size,offset+chunkSize));
                const encoded=await new Promise((resolve,reject)=>{
                  const reader=new FileReader();
                  reader.onload=()=>resolve(String(reader.result).split(',',2)[1]);
                  reader.onerror=()=>reject(reader.error||Error('file-read'));
                  reader.readAsDataURL(chunk);
                });
                if(!currentCallOwner(owner))return false;
                await nativeCall('saveFileChunk',{session,data:encoded});
              }
              if(!currentCallOwner(owner))return false;
              await nativeCall('finishSaveFile',{session});
              return true;
            }catch(error){nativeCall('cancelSaveFile',{session}).catch(()=>{});throw error}
          };
          document.addEventListener('click',event=>{
            const link=event.target?.closest?.('a[download]');
            if(!link||!nativeRuntime.capabilities.nativeFileSave||!String(link.href||'').startsWith('blob:'+location.origin+'/'))return;
            event.preventDefault();event.stopImmediatePropagation();
            nativeSaveBlob(link).catch(error=>console.warn('Native file save failed',error));
          },true);

          let maybeStartNativeCamera = () => {};
          let maybeStartNativeAudio = () => {};
          let closeNativeAudio = () => {};
          let syncFloatingMediaGeometry = () => {};
          const floatingFrameAt = new WeakMap();
          const primaryRuntimeEnabled=()=>typeof nativeCallEnabled==='function'&&nativeCallEnabled();
          const floatingVideoReady = video => {
            if(video?._aegisNativeStream&&typeof mediaElementState==='function'){const facts=mediaElementState(video);return facts.presentedFrames>0&&performance.now()-facts.observedAt<2000;}
            const track=video?.srcObject?.getVideoTracks?.().find(candidate=>candidate.readyState==='live'&&candidate.enabled&&!candidate.muted);
            return !!track&&video.readyState>=HTMLMediaElement.HAVE_CURRENT_DATA&&video.videoWidth>0&&video.videoHeight>0&&performance.now()-(floatingFrameAt.get(video)||0)<2000;
          };
          let publishedCallState = '', observedPresentation = '', incomingWindowExpiry = 0;
          const state = () => {
            const journey = document.documentElement.dataset.journey || '';
            const active = ['creating','waiting','joining','connected','reconnecting'].includes(journey)
              && (typeof callSession === 'undefined' || !['idle','retiring','terminal'].includes(callSession.snapshot().phase));
            const remote = document.getElementById('remoteVideo');
            const local = document.getElementById('localVideo');
            const video = active && (floatingVideoReady(remote) || floatingVideoReady(local));
            const incoming = (typeof entryInvite !== 'undefined' && !!entryInvite
              && typeof entryInviteExpired === 'function' && !entryInviteExpired())
              || (typeof nativeIncomingContactPriority !== 'undefined'
                && !!nativeIncomingContactPriority && nativeIncomingContactPriority.expiresAt > Date.now())
              || (typeof claimingEntryInvite !== 'undefined' && claimingEntryInvite);
            clearTimeout(incomingWindowExpiry);
            incomingWindowExpiry = 0;
            if (!active && typeof nativeIncomingContactPriority !== 'undefined'
                && nativeIncomingContactPriority?.expiresAt > Date.now())
              incomingWindowExpiry = setTimeout(state, nativeIncomingContactPriority.expiresAt - Date.now());
            const owner = [nativeRuntime.session,callOwner()?.generation??0];
            const signature = JSON.stringify([...owner,journey,active,video,incoming]);
            if (signature !== publishedCallState) {
              publishedCallState = signature;
              nativeCall('updateCallState',{state:{v:1,journey,active,video,incoming}}).catch(() => {
                if (publishedCallState === signature) publishedCallState = '';
              });
            }
            const presentation = JSON.stringify([signature,...[remote,local].map(element =>
              element?._aegisNativeStream?[element._aegisNativeStream.getTracks().map(track=>track.id),...['width','height'].map(key=>element._aegisNativeStream.getVideoTracks()[0]?.getSettings()[key]),element.className]:[element?.srcObject?.getTracks?.().map(track=>track.id),element?.videoWidth,element?.videoHeight,element?.className]),
              typeof remoteStream==='undefined'?null:remoteStream?.getAudioTracks?.().map(track=>track.id),
              typeof localStream==='undefined'?null:localStream?.getAudioTracks?.().map(track=>track.id)]);
            if (presentation === observedPresentation) return;
            observedPresentation = presentation;
            syncFloatingMediaGeometry();
            queueMicrotask(maybeStartNativeCamera);
            queueMicrotask(maybeStartNativeAudio);
            if (!active) queueMicrotask(closeNativeAudio);
          };
          window.__aegisAndroidPublishState = state;
          let floatingGeometrySignature = '';
          const captureFloatingSelfGeometry = () => {
            const root = document.documentElement;
            if (root.classList.contains('aegis-android-floating')) return;
            const stage = document.querySelector('.stage');
            const self = document.getElementById('localVideo');
            if (!stage || !self || self.classList.contains('hidden') || !self.classList.contains('feed-tile')) return;
            const host = stage.getBoundingClientRect();
            const tile = self.getBoundingClientRect();
            if (host.width <= 0 || host.height <= 0 || tile.width <= 0 || tile.height <= 0) return;
            const percent = value => `${Math.max(0,Math.min(100,value)).toFixed(4)}%`;
            root.style.setProperty('--aegis-floating-self-right', percent((host.right-tile.right)/host.width*100));
            root.style.setProperty('--aegis-floating-self-bottom', percent((host.bottom-tile.bottom)/host.height*100));
            root.style.setProperty('--aegis-floating-self-height', percent(tile.height/host.height*50));
            const presentation = getComputedStyle(self);
            const radius = Number.parseFloat(presentation.borderTopLeftRadius)||0;
            root.style.setProperty('--aegis-floating-self-radius', percent(radius/Math.max(1,Math.min(tile.width,tile.height))*100));
            root.style.setProperty('--aegis-floating-self-object-fit', presentation.objectFit||'cover');
            root.style.setProperty('--aegis-floating-self-transform', presentation.transform||'none');
            root.style.setProperty('--aegis-floating-self-background', presentation.backgroundColor||'#0c1814');
            root.style.setProperty('--aegis-floating-self-border', `${presentation.borderTopWidth} ${presentation.borderTopStyle} ${presentation.borderTopColor}`);
            root.style.setProperty('--aegis-floating-self-shadow', presentation.boxShadow||'none');
          };
          const presentedVideo = video => {
            if(video?._aegisNativeStream&&typeof mediaElementState==='function'){const facts=mediaElementState(video);return facts.videoWidth&&facts.videoHeight?{...facts,classList:video.classList}:null;}
            const track = video?.srcObject?.getVideoTracks?.().find(candidate => candidate.readyState === 'live' && candidate.enabled);
            return track && video.videoWidth > 0 && video.videoHeight > 0 ? video : null;
          };
          syncFloatingMediaGeometry = (force=false) => {
            captureFloatingSelfGeometry();
            const remote = presentedVideo(document.getElementById('remoteVideo'));
            const self = presentedVideo(document.getElementById('localVideo'));
            const primary = remote || self;
            const root = document.documentElement;
            const primaryAspect = primary ? primary.videoWidth / primary.videoHeight : 1;
            const selfAspect = self ? self.videoWidth / self.videoHeight : 3 / 4;
            const mirrorSelf = !!self?.classList.contains('mirrored');
            const selfDocked = !!self?.classList.contains('preview-docked') || !!window.__aegisAndroidPriorPreviewDock;
            root.classList.toggle('aegis-floating-primary-remote', !!remote);
            root.classList.toggle('aegis-floating-primary-self', !remote && !!self);
            root.classList.toggle('aegis-floating-has-self-preview', !!remote && !!self && !selfDocked);
            root.classList.toggle('aegis-floating-empty', !primary);
            root.style.setProperty('--aegis-floating-self-aspect', String(selfAspect));
            root.style.setProperty('--aegis-floating-self-scale', String(primaryAspect <= 1 && selfAspect > 1 ? 2 / 3 : primaryAspect > 1 && selfAspect <= 1 ? 4 / 3 : 1));
            root.style.setProperty('--aegis-floating-primary-self-transform', mirrorSelf?'scaleX(-1)':'none');
            const signature = [!!primary,!!remote,primaryAspect.toFixed(4),selfAspect.toFixed(4),mirrorSelf,selfDocked].join('|');
            if (!force && signature === floatingGeometrySignature) return;
            floatingGeometrySignature = signature;
            nativeCall('updateFloatingLayout',{hasPrimary:!!primary,primaryAspect,selfAspect}).catch(() => {});
          };
          window.__aegisAndroidSetFloating = active => {
            active = !!active;
            if (active === !!window.__aegisAndroidFloatingProjection) return;
            window.__aegisAndroidFloatingProjection = active;
            if (active) captureFloatingSelfGeometry();
            if (active) document.documentElement.classList.add('aegis-android-floating');
            try {
              if (active) {
                window.__aegisAndroidPriorPreviewPlacement = ['localVideo','remoteVideo'].map(id => {
                  const tile = document.getElementById(id);
                  return tile ? {tile,position:['left','top','right','bottom'].map(key=>[key,tile.style.getPropertyValue(key)])} : null;
                });
                if (typeof previewPositionClampFrame !== 'undefined') cancelAnimationFrame(previewPositionClampFrame);
                window.__aegisAndroidPriorPreviewDock = typeof previewDockTile !== 'undefined' && previewDockTile
                  ? {tile:previewDockTile,side:previewDockSide,top:previewDockPosition?.top??previewDockTile.offsetTop} : null;
                window.__aegisAndroidPriorPreviewRoom = typeof roomId === 'undefined' ? null : roomId;
                window.__aegisAndroidPriorSelfMain = !!showingSelf;
                if (showingSelf) { showingSelf = false; renderStreams(); }
              } else if (window.__aegisAndroidPriorSelfMain && window.__aegisAndroidPriorPreviewRoom === (typeof roomId === 'undefined' ? null : roomId) && ['connected','reconnecting'].includes(primaryJourney().state)) {
                showingSelf = true;
                renderStreams();
                window.__aegisAndroidPriorSelfMain = false;
              }
              if (!active) {
                const placement = window.__aegisAndroidPriorPreviewPlacement;
                window.__aegisAndroidPriorPreviewPlacement = null;
                if (window.__aegisAndroidPriorPreviewRoom === (typeof roomId === 'undefined' ? null : roomId) && ['connected','reconnecting'].includes(primaryJourney().state)) {
                  for (const saved of placement || []) if (saved) for (const [key,value] of saved.position)
                    if (value) saved.tile.style.setProperty(key,value); else saved.tile.style.removeProperty(key);
                }
                if (typeof previewPositionClampFrame !== 'undefined') cancelAnimationFrame(previewPositionClampFrame);
                const dock = window.__aegisAndroidPriorPreviewDock;
                window.__aegisAndroidPriorPreviewDock = null;
                if (dock && window.__aegisAndroidPriorPreviewRoom === (typeof roomId === 'undefined' ? null : roomId) && dock.tile === tileFeedVideoElement() && ['connected','reconnecting'].includes(primaryJourney().state))
                  restorePreviewDock(dock.tile,dock.side,dock.top);
                window.__aegisAndroidPriorSelfMain = false;
                window.__aegisAndroidPriorPreviewRoom = null;
              }
            } catch {}
            document.documentElement.classList.toggle('aegis-android-floating', !!active);
            if (!active && typeof syncPreviewDock === 'function') syncPreviewDock();
            syncFloatingMediaGeometry(true);
            for (const video of [document.getElementById('remoteVideo'),document.getElementById('localVideo')]) {
              if (!presentedVideo(video)) continue;
              video.controls = false;
              try { video.play().catch(() => {}); } catch {}
            }
            state();
          };

          const observer = new MutationObserver(state);
          observer.observe(document.documentElement, {attributes:true, attributeFilter:['data-journey','class']});
          const stage = document.querySelector('.stage');
          if (stage) observer.observe(stage, {attributes:true, childList:true, subtree:true, attributeFilter:['class','src']});
          document.addEventListener('loadedmetadata', state, true);
          for(const video of [document.getElementById('remoteVideo'),document.getElementById('localVideo')]){
            if(!video||typeof video.requestVideoFrameCallback!=='function')continue;
            const arm=()=>video.requestVideoFrameCallback(now=>{const previous=floatingFrameAt.get(video)||0;floatingFrameAt.set(video,now);if(!previous||now-previous>=2000)state();setTimeout(arm,500)});
            arm();
          }
          document.addEventListener('playing', state, true);
          document.addEventListener('resize', () => { state(); syncFloatingMediaGeometry(); }, true);
          window.addEventListener('resize', () => syncFloatingMediaGeometry());
          document.addEventListener('emptied', state, true);

          const pip = document.getElementById('hudPipBtn');
          if (pip) {
            pip.style.setProperty('display', 'none', 'important');
            pip.disabled = true;
            pip.setAttribute('aria-hidden', 'true');
          }

          const routeButton = document.getElementById('routeBtn');
          const shareButton = document.getElementById('hudShareBtn');
          let nativeCameraPc = null;
        """.concat("""
          let nativeCameraSession = '';
          let nativeCameraStream = null;
          let nativeCameraStarting = false;
          let nativeCameraDescriptor = null;
          let nativeCameraZoom = 1;
          let nativeCameraFormat = {width:1280,height:720,fps:30};
          let nativeCameraActualFormat = null;
          let nativeCameraLastError = '';
          let nativeCameraRetryAt = 0;
          let nativeCameraRecoveryTimer = 0;
          let nativeCameraFlipTargetId = '';
          let nativePrimaryAcquisition = false;
          const nativeAcquisitions = new Map();
          let nativeCameraTransitionHold = null;
          const stopNativeCameraTransitionHold = () => {
            const hold=nativeCameraTransitionHold;
            nativeCameraTransitionHold=null;
            if(hold&&typeof stopTransitionHold==='function')stopTransitionHold(hold);
          };
          const beginNativeCameraTransitionHold = () => {
            stopNativeCameraTransitionHold();
            if(typeof makeTransitionHold!=='function')return;
            try{nativeCameraTransitionHold=makeTransitionHold()}catch{}
            const hold=nativeCameraTransitionHold,owner=callOwner();
            if(hold)hold.expiryTimer=setTimeout(()=>{if(currentCallOwner(owner)&&nativeCameraTransitionHold===hold)stopNativeCameraTransitionHold()},6500);
          };
          const validNativeCameraSession = value => /^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$/i.test(String(value||''));
          const nativeCameraAvailable = () => !primaryRuntimeEnabled() && !!nativeRuntime.port && nativeRuntime.capabilities.camera2TrackBridge === true && nativeRuntime.capabilities.cameraLenses?.available === true;
          const scheduleNativeCameraRecovery = () => {
            clearTimeout(nativeCameraRecoveryTimer);
            const wait=Math.max(50,nativeCameraRetryAt-Date.now()+50);
            const owner=callOwner();
            nativeCameraRecoveryTimer=setTimeout(()=>{if(!currentCallOwner(owner))return;nativeCameraRecoveryTimer=0;maybeStartNativeCamera();},wait);
          };
          const rankedNativeCameras = cameras => cameras
            .filter(camera => !camera?.physical)
            .sort((left,right) => Number(right.hybridZoom)-Number(left.hybridZoom) || Number(right.maximumZoom)-Number(left.maximumZoom));
          const chooseNativeCamera = (facing,allowFallback=true) =>
            rankedNativeCameras(nativeCameraCatalog.filter(camera => camera?.facing === facing))[0]
            || (allowFallback ? rankedNativeCameras(nativeCameraCatalog)[0] : null);
          const closeNativeCameraReceiver = (notify=true) => {
            const session = nativeCameraSession;
            nativeCameraSession = '';
            nativeCameraDescriptor = null;
            nativeCameraZoom = 1;
            nativeCameraFormat = {width:1280,height:720,fps:30};
            nativeCameraActualFormat = null;
            const connection = nativeCameraPc;
            nativeCameraPc = null;
            try { connection?.close(); } catch {}
            const track = nativeCameraStream?.getVideoTracks?.()[0];
            nativeCameraStream = null;
            if (track) {
              try { localStream?.removeTrack(track); } catch {}
              if (!nativeAcquisitions.has('video')) try { updateCanonicalCapture('video',null); } catch {}
            }
            try { track?.stop(); } catch {}
            if (notify && session) nativeCall('stopCamera',{session}).catch(()=>{});
          };
          const readNativeCameraFormat = async () => {
            const owner=callOwner(),session=nativeCameraSession,target=nativeCameraFormat;
            const current=()=>currentCallOwner(owner)&&session===nativeCameraSession&&target===nativeCameraFormat;
            for(let attempt=0;attempt<40&&current();attempt++){
              const value=await nativeCall('getCameraCaptureStats',{session}).catch(()=>null);
              if(!current())return;
              if(value?.appliedWidth===target.width&&value?.appliedHeight===target.height&&value?.appliedFps===target.fps
                  &&value.deliveredWidth>0&&value.deliveredHeight>0&&value.capturedFrames>0&&value.configuredFpsUpper>0){
                nativeCameraActualFormat={width:value.deliveredWidth,height:value.deliveredHeight,frameRate:Math.min(target.fps,value.configuredFpsUpper)};
                return;
              }
              await new Promise(resolve=>setTimeout(resolve,100));
            }
          };
          const nativeCameraConstraints = (track, descriptor) => {
            const owner=callOwner(),session=nativeCameraSession;
            const requireCurrent=()=>{if(!currentCallOwner(owner)||session!==nativeCameraSession)throw new DOMException('Camera retired','AbortError');};
            const originalCapabilities = track.getCapabilities?.bind(track);
            const originalSettings = track.getSettings?.bind(track);
            const range = {min:Number(descriptor.minimumZoom)||1,max:Number(descriptor.maximumZoom)||1,step:.01};
            try { track.getCapabilities = () => ({...(originalCapabilities?.()||{}),zoom:{...range}}); } catch {}
            try { track.getSettings = () => ({...(originalSettings?.()||{}),deviceId:'native-camera2:'+descriptor.id,facingMode:descriptor.facing,zoom:nativeCameraZoom,...(currentCallOwner(owner)&&session===nativeCameraSession?nativeCameraActualFormat||{}:{})}); } catch {}
            try { track.applyConstraints = async constraints => {
              requireCurrent();
              const requested = constraints?.advanced?.find(value => Number.isFinite(Number(value?.zoom)))?.zoom;
              if (Number.isFinite(Number(requested))) {
                const target = Math.max(range.min,Math.min(range.max,Number(requested)));
                const result = await nativeCall('setCameraZoom',{session,zoom:target});
                requireCurrent();
                nativeCameraZoom = Number(result?.zoom)||target;
              }
              const numeric = (value,fallback) => { const candidate=Number(value?.exact??value?.ideal??value); return Number.isFinite(candidate)&&candidate>0?candidate:fallback; };
              const width=numeric(constraints?.width,nativeCameraFormat.width),height=numeric(constraints?.height,nativeCameraFormat.height),fps=numeric(constraints?.frameRate,nativeCameraFormat.fps);
              if (width!==nativeCameraFormat.width||height!==nativeCameraFormat.height||fps!==nativeCameraFormat.fps) {
                const previous=nativeCameraFormat,formatOwner=callSession.own('native-camera-format');
                nativeCameraFormat={width:Math.round(width),height:Math.round(height),fps:Math.round(fps)};
                try {
                  const result=await nativeCall('setCameraFormat',{session,...nativeCameraFormat});
                  requireCurrent();
                  if(!callSession.owns(formatOwner))throw new DOMException('Camera format superseded','AbortError');
                  nativeCameraFormat={width:Number(result?.width)||Math.round(width),height:Number(result?.height)||Math.round(height),fps:Number(result?.fps)||Math.round(fps)};
                  await readNativeCameraFormat();
                  requireCurrent();
                  if(!callSession.owns(formatOwner))throw new DOMException('Camera format superseded','AbortError');
                } catch(error) {
                  if(currentCallOwner(owner)&&session===nativeCameraSession&&callSession.owns(formatOwner))nativeCameraFormat=previous;
                  throw error;
                }
              }
            }; } catch {}
            readNativeCameraFormat().catch(()=>{});
            track._aegisNativeCamera = true;
            track._aegisCameraSelectionMode = 'native-camera2';
          };
          const preferNativeCameraHardwareCodec = connection => {
            const transceiver=connection.getTransceivers?.().find(value=>value.receiver?.track?.kind==='video');
            const codecs=globalThis.RTCRtpReceiver?.getCapabilities?.('video')?.codecs||[];
            const h264=codecs.filter(codec=>String(codec.mimeType||'').toLowerCase()==='video/h264');
            if(!transceiver?.setCodecPreferences||!h264.length)return;
            try{transceiver.setCodecPreferences([...h264,...codecs.filter(codec=>!h264.includes(codec))])}catch{}
          };
          const acceptNativeCameraOffer = async payload => {
            const owner=callOwner();
            const session = String(payload?.session||''), sdp = String(payload?.sdp||'');
            if (session !== nativeCameraSession || !validNativeCameraSession(session) || !sdp || sdp.length > 131072) return false;
            try { nativeCameraPc?.close(); } catch {}
            const connection = new RTCPeerConnection({iceServers:[]});
            nativeCameraPc = connection;
            const current=()=>currentCallOwner(owner)&&connection===nativeCameraPc&&session===nativeCameraSession;
            connection.onicecandidate = event => {
              if (connection !== nativeCameraPc || !event.candidate) return;
              nativeCall('addCameraCandidate',{session,sdpMid:event.candidate.sdpMid||'',sdpMLineIndex:event.candidate.sdpMLineIndex,candidate:event.candidate.candidate}).catch(()=>{});
            };
            connection.ontrack = async event => {
              if (connection !== nativeCameraPc || event.track?.kind !== 'video' || !nativeCameraDescriptor) return;
              const track = event.track;
              nativeCameraConstraints(track,nativeCameraDescriptor);
              nativeCameraStream = new MediaStream([track]);
              if (nativeAcquisitions.has('video')) return;
              if (!localStream) localStream = new MediaStream();
              for (const current of localStream.getVideoTracks()) if (current !== track) { localStream.removeTrack(current); try { current.stop(); } catch {} }
              localStream.addTrack(track);
              updateCanonicalCapture('video',track);
              confirmedCameraFacing = nativeCameraDescriptor.facing;
              await queueOutgoingVideoSource('camera',track).catch(()=>false);
              if(!current())return;
              renderStreams();
              if(nativeCameraTransitionHold){
                try{if(typeof waitForReplacementCameraFrames==='function')await waitForReplacementCameraFrames(track)}finally{if(current()){stopNativeCameraTransitionHold();renderStreams()}}
              }
              if(!current())return;
              sendLocalMediaState();
              if(typeof restartCameraAuxSendForNativeTrack==='function')
                queueMicrotask(()=>{if(current())restartCameraAuxSendForNativeTrack().catch(error=>console.warn('Direct camera restart failed',error))});
              await refreshCameraLensMode(track).catch(()=>{});
              if(!current())return;
              if(nativeCameraFlipTargetId&&nativeCameraFlipTargetId===String(nativeCameraDescriptor.id)){
                nativeCameraFlipTargetId='';
                if(typeof flashVerifiedSelectionControl==='function')flashVerifiedSelectionControl(document.getElementById('flipBtn'));
              }
              track.addEventListener('ended',()=>{ if (nativeCameraSession === session) closeNativeCameraReceiver(true); },{once:true});
            };
            connection.onconnectionstatechange = () => { if (connection === nativeCameraPc && ['failed','closed'].includes(connection.connectionState)) closeNativeCameraReceiver(true); };
            await connection.setRemoteDescription({type:'offer',sdp});
            if(!current())return false;
            preferNativeCameraHardwareCodec(connection);
            const answer = await connection.createAnswer();
            if(!current())return false;
            await connection.setLocalDescription(answer);
            if(!current())return false;
            return nativeCall('setCameraAnswer',{session,sdp:connection.localDescription.sdp});
          };
          const waitForNativeTrack = (kind,timeout=10000) => new Promise((resolve,reject) => {
            const owner=callOwner();
            const started=performance.now(),poll=()=>{
              if(!currentCallOwner(owner))return reject(new DOMException('Call retired','AbortError'));
              const track=kind==='video'?nativeCameraStream?.getVideoTracks?.()[0]:nativeMicrophoneTrack;
              if(track?.readyState==='live')return resolve(track);
              if(performance.now()-started>=timeout)return reject(Error('native-'+kind+'-timeout'));
              setTimeout(poll,25);
            };
            poll();
          });
          const startNativeCamera = async (descriptor, releaseTrack=null) => {
            if (primaryRuntimeEnabled() || !descriptor || nativeCameraStarting || nativeCameraSession) return false;
            const owner=callOwner();
            nativeCameraStarting = true;
            try {
              if (releaseTrack) {
                beginNativeCameraTransitionHold();
                try { localStream?.removeTrack(releaseTrack); } catch {}
                try { releaseTrack.stop(); } catch {}
                updateCanonicalCapture('video',null);
              }
              nativeCameraDescriptor = descriptor;
              nativeCameraZoom = Math.max(Number(descriptor.minimumZoom)||1,Math.min(Number(descriptor.maximumZoom)||1,1));
              const choice=typeof selected==='function'?selected():{width:1280,height:720,frameRate:30};
              const result = await nativeCall('startCamera',{cameraId:String(descriptor.id),width:choice.width,height:choice.height,fps:choice.frameRate});
              if(!currentCallOwner(owner))return false;
              const session = String(result?.session||'');
              if (!validNativeCameraSession(session)) throw Error('camera-session');
              nativeCameraSession = session;
              nativeCameraFormat={width:Number(result?.width)||choice.width,height:Number(result?.height)||choice.height,fps:Number(result?.fps)||choice.frameRate};
              nativeCameraLastError = '';
              nativeCameraRetryAt = 0;
              clearTimeout(nativeCameraRecoveryTimer);
              nativeCameraRecoveryTimer = 0;
              await nativeCall('activateCamera',{session});
              return true;
            } catch (error) {
              if(!currentCallOwner(owner))return false;
              if(nativeCameraFlipTargetId===String(descriptor?.id||''))nativeCameraFlipTargetId='';
              nativeCameraLastError = String(error?.message||error||'camera-error');
              nativeCameraRetryAt = Date.now()+5000;
              closeNativeCameraReceiver(true);
              console.warn('Native Camera2 start failed',error);
              try {
                if(nativePrimaryAcquisition||nativeAcquisitions.has('video'))throw error;
                const recovered=await recoverMediaTrack('video',{force:true});
                if(nativeCameraTransitionHold&&recovered&&typeof waitForReplacementCameraFrames==='function')await waitForReplacementCameraFrames(recovered);
              } catch {}
              if(!currentCallOwner(owner))return false;
              stopNativeCameraTransitionHold();
              renderStreams();
              scheduleNativeCameraRecovery();
              return false;
            } finally { if(currentCallOwner(owner))nativeCameraStarting = false; }
          };
          maybeStartNativeCamera = () => {
            if (nativeRuntime.capabilities.nativeAudioExecutor === 1) return;
            if (!nativeCameraAvailable() || nativeCameraStarting || nativeCameraSession || Date.now()<nativeCameraRetryAt || typeof localStream === 'undefined' || typeof screenTrack === 'undefined' || screenTrack) return;
            const track = localStream?.getVideoTracks?.()[0];
            if (!track || track.readyState !== 'live' || track._aegisNativeCamera || !['creating','waiting','joining','connected','reconnecting'].includes(document.documentElement.dataset.journey||'')) return;
            const facing = track.getSettings?.().facingMode === 'environment' ? 'environment' : 'user';
            const descriptor = chooseNativeCamera(facing);
            if (descriptor) startNativeCamera(descriptor,track);
          };
          window.__aegisNativeCameraState = () => { const activeTrack=localStream?.getVideoTracks?.()[0]; return {session:nativeCameraSession,starting:nativeCameraStarting,descriptor:nativeCameraDescriptor?{...nativeCameraDescriptor}:null,zoom:nativeCameraZoom,format:{...nativeCameraFormat},error:nativeCameraLastError,retryAt:nativeCameraRetryAt,catalog:nativeCameraCatalog.map(camera=>({...camera})),native:!!activeTrack?._aegisNativeCamera,settings:activeTrack?.getSettings?.()||{},gate:{runtime:nativeCameraAvailable(),journey:document.documentElement.dataset.journey||'',screen:!!screenTrack,track:!!activeTrack,readyState:activeTrack?.readyState||'',alreadyNative:!!activeTrack?._aegisNativeCamera}}; };
          window.__aegisNativeCameraStats = async () => {
            const connection=nativeCameraPc;
            if(!connection)return null;
            const reports=await connection.getStats(),inbound=[...reports.values()].find(report=>report.type==='inbound-rtp'&&(report.kind||report.mediaType)==='video'&&!report.isRemote);
            const codec=inbound?.codecId?reports.get(inbound.codecId):null;
            return inbound?{framesDecoded:inbound.framesDecoded||0,framesPerSecond:inbound.framesPerSecond||0,frameWidth:inbound.frameWidth||0,frameHeight:inbound.frameHeight||0,codec:String(codec?.mimeType||'')}:{codec:''};
          };
          window.__aegisNativeCameraDirectStats = operationId => nativeCameraSession
            ? nativeCall('getCameraDirectStats',{session:nativeCameraSession,operationId:String(operationId||'')})
            : Promise.resolve(null);
          window.__aegisNativeScreenShareStats = session => nativeCall('getScreenShareStats',{session:String(session||'')});
          window.__aegisStartNativeCamera = async () => { const activeTrack=localStream?.getVideoTracks?.()[0]; if(!activeTrack)return false; const descriptor=chooseNativeCamera(activeTrack.getSettings?.().facingMode==='environment'?'environment':'user'); return startNativeCamera(descriptor,activeTrack); };
          const syncCameraCatalog = () => {
            if (!nativeRuntime.port || !nativeRuntime.capabilities.cameraLenses?.available) return;
            const owner=callOwner();
            nativeCall('listCameraLenses').then(result => {
              if(!currentCallOwner(owner))return;
              nativeCameraCatalog = Array.isArray(result) ? result : [];
              document.documentElement.dataset.aegisNativeHybridCamera = String(nativeCameraCatalog.some(camera => camera?.hybridZoom));
              window.dispatchEvent(new CustomEvent('aegis-native-camera-catalog',{detail:{cameras:nativeCameraCatalog.map(camera => ({...camera}))}}));
              setTimeout(()=>{if(currentCallOwner(owner))maybeStartNativeCamera()},0);
            }).catch(() => {});
          };
          window.addEventListener('aegis-native-event', event => {
            const name=event.detail?.name,payload=event.detail?.payload||{},session=String(payload.session||'');
            if (name==='camera-offer' && session===nativeCameraSession) { acceptNativeCameraOffer(payload).catch(()=>{if(session===nativeCameraSession)closeNativeCameraReceiver(true)}); return; }
            if (name==='camera-candidate' && session===nativeCameraSession && nativeCameraPc && payload.candidate) nativeCameraPc.addIceCandidate({sdpMid:String(payload.sdpMid||''),sdpMLineIndex:Number(payload.sdpMLineIndex),candidate:String(payload.candidate)}).catch(()=>{});
            if (name==='camera-error' && session===nativeCameraSession) { nativeCameraLastError=String(payload.error||'camera-error'); nativeCameraRetryAt=Date.now()+5000; closeNativeCameraReceiver(false); scheduleMediaRecovery('video',1000); return; }
            if (name==='camera-stopped' && session===nativeCameraSession) closeNativeCameraReceiver(false);
            if (name==='camera-available' && nativeCameraRetryAt>0 && !nativeCameraSession && !nativeCameraStarting && !screenTrack && canonicalIntent().camera && ['creating','waiting','joining','connected','reconnecting'].includes(document.documentElement.dataset.journey||'')) {
              nativeCameraRetryAt=0;
              scheduleMediaRecovery('video',0);
            }
          });
          const flipButton=document.getElementById('flipBtn');
          if (flipButton) flipButton.addEventListener('click',event=>{
            if (nativeRuntime.capabilities.nativeAudioExecutor === 1) return;
            if (!nativeCameraSession || !nativeCameraDescriptor) return;
            const descriptor=chooseNativeCamera(nativeCameraDescriptor.facing==='environment'?'user':'environment',false);
            if (!descriptor) return;
            event.preventDefault(); event.stopImmediatePropagation();
            const oldSession=nativeCameraSession;
            const owner=callOwner();
            nativeCameraFlipTargetId=String(descriptor.id);
            beginNativeCameraTransitionHold();
            closeNativeCameraReceiver(false);
            nativeCall('stopCamera',{session:oldSession}).catch(()=>{}).finally(()=>{if(currentCallOwner(owner))startNativeCamera(descriptor)});
          },true);

          let nativeMicrophonePc=null;
          let nativeMicrophoneSession='';
          let nativeMicrophoneStarting=false;
          let nativeMicrophoneTrack=null;
          let nativePlaybackPc=null;
          let nativePlaybackSession='';
          let nativePlaybackTrackId='';
          let nativePlaybackReady=false;
          let nativePlaybackStarting=false;
          let nativePlaybackOperation=null;
          let nativeMicrophoneRetryAt=0;
          let nativePlaybackRetryAt=0;
          let nativeMicrophoneLastError='';
          let nativePlaybackLastError='';
          let nativeCaptureInterrupted=false;
          const nativeAudioAvailable=()=>!primaryRuntimeEnabled()&&!!nativeRuntime.port&&nativeRuntime.capabilities.nativeAudioTransport===true;
          const closeNativeMicrophone=(notify=true,recover=false)=>{
            const session=nativeMicrophoneSession;
            nativeMicrophoneSession='';
            nativeMicrophoneStarting=false;
            if(recover)nativeMicrophoneRetryAt=Date.now()+5000;
            const connection=nativeMicrophonePc;
            nativeMicrophonePc=null;
            const receivedTrack=nativeMicrophoneTrack;
            nativeMicrophoneTrack=null;
            try{connection?.close()}catch{}
            const track=localStream?.getAudioTracks?.().find(value=>value._aegisNativeMicrophone);
            if(track){try{localStream.removeTrack(track)}catch{};try{track.stop()}catch{}}
            if(receivedTrack&&receivedTrack!==track)try{receivedTrack.stop()}catch{}
            if(notify&&session)nativeCall('stopMicrophone',{session}).catch(()=>{});
            if(recover&&canonicalIntent().microphone){updateCanonicalCapture('audio',null);setMediaControlAvailability('audio',false);scheduleMediaRecovery('audio',350)}
          };
          const closeNativePlayback=(notify=true,retry=false)=>{
            const session=nativePlaybackSession;
            nativePlaybackOperation=null;
            nativePlaybackSession='';nativePlaybackTrackId='';nativePlaybackReady=false;nativePlaybackStarting=false;
            if(retry)nativePlaybackRetryAt=Date.now()+5000;
            try{nativePlaybackPc?.close()}catch{}nativePlaybackPc=null;
            const audio=document.getElementById('remoteAudio');
            if(audio&&nativeRuntime.capabilities.nativeAudioExecutor!==1)audio.muted=false;
            if(notify&&session)nativeCall('stopAudioPlayback',{session}).catch(()=>{});
          };
          closeNativeAudio=()=>{closeNativeMicrophone(true);closeNativePlayback(true);nativeMicrophoneRetryAt=0;nativePlaybackRetryAt=0};
          const acceptNativeMicrophoneOffer=async payload=>{
            const owner=callOwner();
            const session=String(payload?.session||''),sdp=String(payload?.sdp||'');
            if(session!==nativeMicrophoneSession||!validNativeCameraSession(session)||!sdp||sdp.length>131072)return false;
            try{nativeMicrophonePc?.close()}catch{}
            const connection=new RTCPeerConnection({iceServers:[]});
            nativeMicrophonePc=connection;
            const current=()=>currentCallOwner(owner)&&connection===nativeMicrophonePc&&session===nativeMicrophoneSession;
            connection.onicecandidate=event=>{if(connection===nativeMicrophonePc&&event.candidate)nativeCall('addMicrophoneCandidate',{session,sdpMid:event.candidate.sdpMid||'',sdpMLineIndex:event.candidate.sdpMLineIndex,candidate:event.candidate.candidate}).catch(()=>{})};
            connection.ontrack=async event=>{
              if(connection!==nativeMicrophonePc||event.track?.kind!=='audio')return;
              const track=event.track,enabled=canonicalIntent().microphone!==false;
              track._aegisNativeMicrophone=true;
              try{const original=track.getSettings?.bind(track);track.getSettings=()=>({...original?.(),deviceId:'native-voice-communication'})}catch{}
              track.enabled=enabled;
              nativeMicrophoneTrack=track;
              if(nativeAcquisitions.has('audio'))return;
              if(!localStream)localStream=new MediaStream();
              for(const current of localStream.getAudioTracks())if(current!==track){localStream.removeTrack(current);try{current.stop()}catch{}}
              localStream.addTrack(track);
              updateCanonicalCapture('audio',track);
              setMediaControlAvailability('audio',true);
              try{bindMediaRecovery(track)}catch{}
              await queueOutgoingAudioTrack(track).catch(()=>false);
              if(!current())return;
              await applyAudioPriority().catch(()=>{});
              if(!current())return;
              sendLocalMediaState();
              nativeMicrophoneRetryAt=0;
              track.addEventListener('ended',()=>{if(nativeMicrophoneSession===session)closeNativeMicrophone(true,true)},{once:true});
            };
            connection.onconnectionstatechange=()=>{if(connection===nativeMicrophonePc&&['failed','closed'].includes(connection.connectionState))closeNativeMicrophone(true,true)};
            await connection.setRemoteDescription({type:'offer',sdp});
            if(!current())return false;
            const answer=await connection.createAnswer();
            if(!current())return false;
            await connection.setLocalDescription(answer);
            if(!current())return false;
            return nativeCall('setMicrophoneAnswer',{session,sdp:connection.localDescription.sdp});
          };
          const startNativeMicrophone=async(primary=false)=>{
            if(!nativeAudioAvailable()||nativeCaptureInterrupted||Date.now()<nativeMicrophoneRetryAt||nativeMicrophoneStarting||nativeMicrophoneSession)return false;
            const owner=callOwner();
            nativeMicrophoneStarting=true;
            try{
              const releaseTrack=localStream?.getAudioTracks?.()[0];
              if(releaseTrack?._aegisNativeMicrophone)return true;
              if(!releaseTrack&&!primary)return false;
              if(releaseTrack){updateCanonicalCapture('audio',null);try{localStream.removeTrack(releaseTrack)}catch{};await queueOutgoingAudioTrack(null).catch(()=>false);try{releaseTrack.stop()}catch{}}
              if(!currentCallOwner(owner))return false;
              const result=await nativeCall('startMicrophone'),session=String(result?.session||'');
              if(!currentCallOwner(owner))return false;
              if(!validNativeCameraSession(session))throw Error('microphone-session');
              if(nativeCaptureInterrupted){await nativeCall('stopMicrophone',{session}).catch(()=>{});throw Error('microphone-interrupted')}
              nativeMicrophoneSession=session;
              await nativeCall('activateMicrophone',{session});
              if(!currentCallOwner(owner))return false;
              nativeMicrophoneLastError='';
              return true;
            }
            catch(error){if(!currentCallOwner(owner))return false;nativeMicrophoneLastError=String(error?.message||error||'microphone-error');nativeMicrophoneRetryAt=Date.now()+5000;closeNativeMicrophone(true,!primary);console.warn('Native microphone start failed',error);return false}
            finally{if(currentCallOwner(owner))nativeMicrophoneStarting=false}
          };
          const startNativePlayback=async track=>{
            if(!nativeAudioAvailable()||Date.now()<nativePlaybackRetryAt||nativePlaybackStarting||nativePlaybackSession||!track)return false;
            const owner=callOwner();
            const operation={owner,track},current=()=>currentCallOwner(owner)&&nativePlaybackOperation===operation;
            nativePlaybackOperation=operation;
            nativePlaybackTrackId=track.id;
            nativePlaybackStarting=true;
            try{
              const result=await nativeCall('startAudioPlayback'),session=String(result?.session||'');
              if(!current()){
                if(currentCallOwner(owner)&&validNativeCameraSession(session))nativeCall('stopAudioPlayback',{session}).catch(()=>{});
                return false;
              }
              if(!validNativeCameraSession(session))throw Error('playback-session');
              nativePlaybackSession=session;nativePlaybackTrackId=track.id;
              const connection=new RTCPeerConnection({iceServers:[]});nativePlaybackPc=connection;
              connection.addTrack(track,new MediaStream([track]));
              connection.onicecandidate=event=>{if(connection===nativePlaybackPc&&event.candidate)nativeCall('addAudioPlaybackCandidate',{session,sdpMid:event.candidate.sdpMid||'',sdpMLineIndex:event.candidate.sdpMLineIndex,candidate:event.candidate.candidate}).catch(()=>{})};
              connection.onconnectionstatechange=()=>{if(connection===nativePlaybackPc&&['failed','closed'].includes(connection.connectionState))closeNativePlayback(true)};
              const offer=await connection.createOffer();
              if(!current()||connection!==nativePlaybackPc)return false;
              await connection.setLocalDescription(offer);
              if(!current()||connection!==nativePlaybackPc)return false;
              await nativeCall('setAudioPlaybackOffer',{session,sdp:connection.localDescription.sdp});
              if(!current())return false;
              nativePlaybackLastError='';
              nativePlaybackRetryAt=0;
              return true;
            }catch(error){if(!current())return false;nativePlaybackLastError=String(error?.message||error||'playback-error');closeNativePlayback(true,true);console.warn('Native audio playback start failed',error);return false}
            finally{if(current())nativePlaybackStarting=false}
          };
          maybeStartNativeAudio=()=>{
            if(!nativeAudioAvailable()||!['creating','waiting','joining','connected','reconnecting'].includes(document.documentElement.dataset.journey||''))return;
            const microphone=localStream?.getAudioTracks?.()[0];
            if(nativeRuntime.capabilities.nativeAudioExecutor!==1&&microphone&&microphone.readyState==='live'&&!microphone._aegisNativeMicrophone&&!nativeMicrophoneSession&&!nativeMicrophoneStarting)startNativeMicrophone();
            const remote=remoteStream?.getAudioTracks?.().find(track=>track.readyState==='live');
            if(remote&&nativePlaybackTrackId&&nativePlaybackTrackId!==remote.id)closeNativePlayback(true);
            if(remote&&!nativePlaybackSession&&!nativePlaybackStarting)startNativePlayback(remote);
          };
          const acquireNativeTrack=async(kind,request={})=>{
            const owner=callOwner();
            if(!currentCallOwner(owner))throw new DOMException('Call retired','AbortError');
            if(kind==='audio'&&nativeCaptureInterrupted)throw new DOMException('Audio focus interrupted','NotReadableError');
            const existing=nativeAcquisitions.get(kind);
            if(existing)throw new DOMException('Capture acquisition in progress','AbortError');
            const operation={owner};
            nativeAcquisitions.set(kind,operation);
            const requireAcquisition=()=>{if(!currentCallOwner(owner)||nativeAcquisitions.get(kind)!==operation||operation.cancelled)throw new DOMException('Capture retired','AbortError');};
            try{
              if(kind==='audio'){
                closeNativeMicrophone(true);
                nativeMicrophoneRetryAt=0;
                if(!await startNativeMicrophone(true))throw new DOMException('Native microphone unavailable','NotReadableError');
              }else if(kind==='video'){
                closeNativeCameraReceiver(true);
                if(!nativeCameraCatalog.length){const catalog=await nativeCall('listCameraLenses');if(!currentCallOwner(owner))throw new DOMException('Call retired','AbortError');nativeCameraCatalog=catalog;}
                if(!currentCallOwner(owner))throw new DOMException('Call retired','AbortError');
                const requestedId=request.selection?.cameraMode==='device'?String(request.selection?.cameraId||'').replace(/^native-camera2:/,''):'';
                const descriptor=requestedId?nativeCameraCatalog.find(camera=>String(camera.id)===requestedId):chooseNativeCamera(request.selection?.facing==='environment'?'environment':'user');
                if(!descriptor||!await startNativeCamera(descriptor))throw new DOMException('Native camera unavailable','NotReadableError');
              }else throw TypeError('Unknown capture kind');
              requireAcquisition();
              const track=await waitForNativeTrack(kind);
              requireAcquisition();
              if(kind==='video'&&request.selection?.cameraMode==='device')track._aegisCameraSelectionMode='device';
              return new MediaStream([track]);
            }catch(error){
              if(currentCallOwner(owner)&&nativeAcquisitions.get(kind)===operation){
                if(kind==='audio')closeNativeMicrophone(true);
                else closeNativeCameraReceiver(true);
              }
              throw error;
            }finally{
              if(nativeAcquisitions.get(kind)===operation)nativeAcquisitions.delete(kind);
            }
          };
          const acquireNativeMedia=async request=>{
            const owner=callOwner(),operation={owner};
            const requireOwner=()=>{if(!currentCallOwner(owner))throw new DOMException('Call retired','AbortError');};
            if(!nativeCameraAvailable()||!nativeAudioAvailable())throw new DOMException('Native media unavailable','NotReadableError');
            try{
              const requestPermission=async()=>{
                globalThis.__aegisNativeSetupDecisionPending=true;
                try{return await nativeCall('requestMediaPermissions')}
                finally{if(currentCallOwner(owner))globalThis.__aegisNativeSetupDecisionPending=false}
              };
              if(typeof awaitSetupDecision==='function')await awaitSetupDecision(requestPermission);else await requestPermission();
            }catch(error){if(String(error?.message||error).includes('media-permission-denied'))throw new DOMException('Media permission denied','NotAllowedError');throw error}
            requireOwner();
            if(!nativeCameraCatalog.length){const catalog=await nativeCall('listCameraLenses');requireOwner();nativeCameraCatalog=catalog;}
            nativePrimaryAcquisition=operation;
            try{
              const kinds=['video','audio'].filter(kind=>request?.intent?.[kind==='video'?'camera':'microphone']!==false);
              const results=await Promise.allSettled(kinds.map(kind=>acquireNativeTrack(kind,request)));
              requireOwner();
              const failed=results.find(result=>result.status==='rejected');
              if(failed)throw failed.reason;
              return new MediaStream(results.flatMap(result=>result.value.getTracks()));
            }catch(error){if(currentCallOwner(owner)&&nativePrimaryAcquisition===operation){closeNativeCameraReceiver(true);closeNativeMicrophone(true);}throw error}
            finally{if(nativePrimaryAcquisition===operation)nativePrimaryAcquisition=false}
          };
          document.addEventListener('visibilitychange',event=>{
            if(globalThis.__aegisNativeSetupDecisionPending)event.stopImmediatePropagation();
          },true);
          const nativeAudioOutput=Object.freeze({
            available:()=>nativeAudioAvailable()&&nativeRuntime.capabilities.nativeAudioExecutor===1,
            listRoutes:()=>nativeCall('listAudioRoutes'),
            selectRoute:id=>nativeCall('setAudioRoute',{id:String(id)}),
            playSound:(name,volume)=>nativeCall('playTone',{name,volume}),
            stopSound:name=>nativeCall('stopTone',{name}).catch(()=>{}),
            attach:stream=>{
              const audio=document.getElementById('remoteAudio');
              if(audio){audio.pause();audio.srcObject=null;audio.muted=true;}
              const track=stream?.getAudioTracks?.().find(value=>value.readyState==='live');
              if(!track){closeNativePlayback(true);return;}
              if(nativePlaybackTrackId&&nativePlaybackTrackId!==track.id)closeNativePlayback(true);
              if(!nativePlaybackSession&&!nativePlaybackStarting)startNativePlayback(track);
            },
            reclaim:async stream=>{
              nativeAudioOutput.attach(stream);
              return nativePlaybackReady&&!nativeCaptureInterrupted;
            },
            check:()=>maybeStartNativeAudio()
          });
          window.AegisNativeMediaProvider=Object.freeze({
            get exclusive(){return nativeRuntime.capabilities.nativeAudioExecutor===1;},
            acquire:acquireNativeMedia,acquireTrack:acquireNativeTrack,audio:nativeAudioOutput,
            enumerateDevices:async()=>{
              const owner=callOwner(),[cameras,routes]=await Promise.all([nativeCall('listCameraLenses'),nativeCall('listAudioRoutes')]);
              if(!currentCallOwner(owner))throw new DOMException('Call retired','AbortError');
              return [
                ...(Array.isArray(cameras)?cameras:[]).filter(camera=>!camera.physical).map(camera=>({kind:'videoinput',deviceId:'native-camera2:'+camera.id,label:'',getCapabilities:()=>({facingMode:[camera.facing]})})),
                {kind:'audioinput',deviceId:'native-voice-communication',label:AegisI18n.t('mic')},
                ...(Array.isArray(routes)?routes:[]).map(route=>({kind:'audiooutput',deviceId:String(route.id),label:String(route.label||''),_routeKind:['speaker','earpiece'].includes(route.kind)?route.kind:'headphones'}))
              ];
            },
            releaseTrack:async kind=>{
              const acquisition=nativeAcquisitions.get(kind);
              if(acquisition)acquisition.cancelled=true;
              const owner=callOwner(),session=kind==='audio'?nativeMicrophoneSession:nativeCameraSession;
              if(session||acquisition)await nativeCall(kind==='audio'?'stopMicrophone':'stopCamera',{session});
              if(!currentCallOwner(owner))return;
              if(kind==='audio'&&session===nativeMicrophoneSession)closeNativeMicrophone(false);
              if(kind==='video'&&session===nativeCameraSession)closeNativeCameraReceiver(false);
            }
          });
          window.__aegisNativeAudioState=()=>({microphoneSession:nativeMicrophoneSession,microphoneStarting:nativeMicrophoneStarting,microphoneNative:!!localStream?.getAudioTracks?.()[0]?._aegisNativeMicrophone,microphoneRetryAt:nativeMicrophoneRetryAt,microphoneError:nativeMicrophoneLastError,playbackSession:nativePlaybackSession,playbackStarting:nativePlaybackStarting,playbackTrackId:nativePlaybackTrackId,playbackReady:nativePlaybackReady,playbackRetryAt:nativePlaybackRetryAt,playbackError:nativePlaybackLastError});
          window.addEventListener('aegis-native-event',event=>{
            const name=event.detail?.name,payload=event.detail?.payload||{},session=String(payload.session||'');
            if(name==='audio-focus-changed'){
              if(payload.captureInterrupted){
                nativeCaptureInterrupted=true;
                if(nativeMicrophoneSession){closeNativeMicrophone(true,false);updateCanonicalCapture('audio',null);setMediaControlAvailability('audio',false);sendLocalMediaState()}
              }else if(Number(payload.change)===1&&nativeCaptureInterrupted){
                nativeCaptureInterrupted=false;nativeMicrophoneRetryAt=0;
                if(canonicalIntent().microphone&&['creating','waiting','joining','connected','reconnecting'].includes(document.documentElement.dataset.journey||''))scheduleMediaRecovery('audio',0);
              }
              return
            }
            if(name==='microphone-offer'&&session===nativeMicrophoneSession){acceptNativeMicrophoneOffer(payload).catch(()=>{if(session===nativeMicrophoneSession)closeNativeMicrophone(true,true)});return}
            if(name==='microphone-candidate'&&session===nativeMicrophoneSession&&nativeMicrophonePc&&payload.candidate)nativeMicrophonePc.addIceCandidate({sdpMid:String(payload.sdpMid||''),sdpMLineIndex:Number(payload.sdpMLineIndex),candidate:String(payload.candidate)}).catch(()=>{});
            if((name==='microphone-error'||name==='microphone-stopped')&&session===nativeMicrophoneSession){const owner=callOwner();if(name==='microphone-error')nativeMicrophoneLastError=String(payload.error||'microphone-error');closeNativeMicrophone(false,true);setTimeout(()=>{if(currentCallOwner(owner))maybeStartNativeAudio()},5000);return}
            if(name==='audio-playback-answer'&&session===nativePlaybackSession&&nativePlaybackPc&&payload.sdp){const connection=nativePlaybackPc;nativePlaybackPc.setRemoteDescription({type:'answer',sdp:String(payload.sdp)}).catch(()=>{if(session===nativePlaybackSession&&connection===nativePlaybackPc)closeNativePlayback(true,true)});}
            if(name==='audio-playback-candidate'&&session===nativePlaybackSession&&nativePlaybackPc&&payload.candidate)nativePlaybackPc.addIceCandidate({sdpMid:String(payload.sdpMid||''),sdpMLineIndex:Number(payload.sdpMLineIndex),candidate:String(payload.candidate)}).catch(()=>{});
            if(name==='audio-playback-ready'&&session===nativePlaybackSession){nativePlaybackReady=true;const audio=document.getElementById('remoteAudio');if(audio)audio.muted=true;return}
            if((name==='audio-playback-error'||name==='audio-playback-stopped')&&session===nativePlaybackSession){const owner=callOwner();if(name==='audio-playback-error')nativePlaybackLastError=String(payload.error||'playback-error');closeNativePlayback(false,true);setTimeout(()=>{if(currentCallOwner(owner))maybeStartNativeAudio()},5000)}
          });
          let routeSyncPending = false;
          let stableNativeRoutes = [];
          const syncRouteButton = () => {
            if(nativeAudioOutput.available()){refreshMobileRoutes().catch(()=>{});return;}
            if (!routeButton || !nativeRuntime.port || routeSyncPending || !nativeRuntime.capabilities.audioRouting) return;
            const owner=callOwner();
            routeSyncPending = owner;
            nativeCall('listAudioRoutes').then(result => {
              if(!currentCallOwner(owner))return;
              const reported = Array.isArray(result) ? result : [];
              if (reported.length >= 2) stableNativeRoutes = reported;
              const routes = reported.length >= 2 ? reported : stableNativeRoutes;
              routeButton._aegisNativeRoutes = routes;
              routeButton._nativePicker = routes.length >= 2;
              const active = ['creating','waiting','joining','connected','reconnecting'].includes(document.documentElement.dataset.journey || '');
              routeButton.classList.toggle('hidden', routes.length < 2);
              routeButton.disabled = !active || routes.length < 2;
              const selected = routes.find(route => route.selected) || routes.find(route => route.id === routeButton.dataset.nativeRoute) || routes[0];
              if (!selected) return;
              const routeChanged = !!routeButton.dataset.nativeRoute && routeButton.dataset.nativeRoute !== String(selected.id);
              routeButton.dataset.nativeRoute = selected.id;
              const routeLabel = selected.kind === 'earpiece' ? AegisI18n.t('earpiece') : selected.kind === 'speaker' ? AegisI18n.t('speaker') : selected.label;
              const label = routeButton.querySelector('.control-label');
              if (label) label.textContent = routeLabel;
              routeButton.setAttribute('aria-label', AegisI18n.t('audioOutput') + ': ' + routeLabel);
              routeButton.querySelectorAll('[data-route-icon]').forEach(icon => icon.classList.toggle('hidden', icon.dataset.routeIcon !== (selected.kind === 'earpiece' ? 'earpiece' : selected.kind === 'speaker' ? 'speaker' : 'headphones')));
              if (routeChanged) {
                if (typeof flashVerifiedSelectionControl === 'function') flashVerifiedSelectionControl(routeButton);
                else if (typeof popControlIcon === 'function') popControlIcon(routeButton);
              }
              if (typeof refreshCallControlAvailability === 'function') refreshCallControlAvailability();
            }).catch(() => {}).finally(() => { if(routeSyncPending===owner)routeSyncPending = false; });
          };
          if (routeButton) routeButton.addEventListener('click', async event => {
            if(nativeAudioOutput.available())return;
            if (!nativeRuntime.port || !nativeRuntime.capabilities.audioRouting) return;
            const routes = Array.isArray(routeButton._aegisNativeRoutes) ? routeButton._aegisNativeRoutes : [];
            if (routes.length < 2) return;
            event.preventDefault();
            event.stopImmediatePropagation();
            const current = Math.max(0, routes.findIndex(route => route.selected || route.id === routeButton.dataset.nativeRoute));
            const next = routes[(current + 1) % routes.length];
            const owner=callOwner();
            try { await nativeCall('setAudioRoute',{id:String(next.id)}); } catch {}
            setTimeout(()=>{if(currentCallOwner(owner))syncRouteButton()},80);
          }, true);

          if (!navigator.share) navigator.share = async value => nativeCall('share',{title:String(value?.title||''),text:String(value?.text||''),url:String(value?.url||'')});
          let cap = .3;
          let applyingCap = false;
          const applyCap = () => {
            const audio = document.getElementById('remoteAudio');
            if (!audio || applyingCap || (Number.isFinite(audio.volume) && audio.volume <= cap)) return;
            applyingCap = true;
            try { audio.volume = cap; } finally { applyingCap = false; }
          };
          const refreshCap = () => {const owner=callOwner();return nativeCall('getVolumeCap').then(value => {
            if(!currentCallOwner(owner))return;
            cap = Math.max(0, Math.min(1, Number(value) || .3));
            const audio = document.getElementById('remoteAudio');
            if (audio) audio.volume = cap;
            applyCap();
          }).catch(() => {});};
          applyCap();
          new MutationObserver(applyCap).observe(document.body, {childList:true, subtree:true, attributes:true, attributeFilter:['src']});
          document.addEventListener('play', applyCap, true);
          document.addEventListener('loadedmetadata', applyCap, true);
          document.addEventListener('volumechange', applyCap, true);
          window.__aegisAndroidBridgeReady = () => {
            refreshCap();
            syncRouteButton();
            if (nativeRuntime.capabilities.screenShareTransport === true && shareButton) {
              shareButton.classList.remove('hidden');
              if (typeof refreshScreenShareAvailability === 'function') refreshScreenShareAvailability();
            }
            if (nativeRuntime.capabilities.cameraDirectTransport === 1) {
              if (typeof probeDirectCameraTransportWhenReady === 'function') probeDirectCameraTransportWhenReady();
              else if (typeof probeDirectCameraTransport === 'function') probeDirectCameraTransport();
            }
            syncCameraCatalog();
            syncFloatingMediaGeometry(true);
            state();
          };
          navigator.mediaDevices?.addEventListener?.('devicechange',()=>{syncRouteButton();syncCameraCatalog();state()});
          window.addEventListener('aegis-native-event',event=>{
            if(event.detail?.name==='audio-routes-changed')refreshCap();
            if(['camera-state','microphone-state','audio-playback-state','audio-playback-ready','camera-stopped','microphone-stopped','audio-playback-stopped','audio-routes-changed'].includes(event.detail?.name||'')){syncRouteButton();state()}
          });
          if (typeof callSession !== 'undefined') callSession.subscribe(() => {
            rejectNativePending('native-call-retired');
            nativeAcquisitions.clear();
            nativePrimaryAcquisition=false;
            routeSyncPending=false;
            globalThis.__aegisNativeSetupDecisionPending=false;
            nativeCaptureInterrupted=false;
            clearTimeout(nativeCameraRecoveryTimer);nativeCameraRecoveryTimer=0;
            nativeCameraRetryAt=0;nativeMicrophoneRetryAt=0;nativePlaybackRetryAt=0;
            stopNativeCameraTransitionHold();
            nativeCameraStarting=false;nativeMicrophoneStarting=false;nativePlaybackStarting=false;
            closeNativeCameraReceiver(false);
            closeNativeMicrophone(false);
            closeNativePlayback(false);
            state();
          });
          state();
        })();
        """);

    private WebContract() {
    }
}
