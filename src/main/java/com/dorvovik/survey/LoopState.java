/*
 * Tracks the loops running in a survey instance as an ordered list of per-loop records, outermost
 * first and innermost last. startLoop sizes a new loop from the folder's loop settings and appends
 * it, and endLoopIteration advances or removes it. Both return a new LoopState rather than
 * changing the receiver's list, though the LoopInfo records themselves are shared between states.
 * While loops run, answer ids are prefixed with each loop's folder and current iteration or piped
 * answer id, so repeated questions get distinct answers. The list can be written to a stream and
 * rebuilt from it.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.Storable;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.net.AnswerPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Represents the state of all running loops.
 * The loop state is immutable; starting or advancing a loop returns a new state.
 */
public class LoopState implements Storable {

    /**
     * Record for one running loop: the loop folder, the current iteration, the iteration limit
     * and, for piped loops, the source answer and the answer ids to iterate over.
     */
    private class LoopInfo {
    	private final String folderId;
        private final int iterationNumber;

        /**
         * Default limit, kept only when initLoop finds no loop count, while condition or pipe
         * source.
         */
        protected int maxIterations = 100;
        protected AnswerPacket pipeFromAnswer = null;
        protected String pipeAnswerIds[] = null;

        public LoopInfo(String folderId, int iterationNumber) {
        	this.folderId = folderId;
        	this.iterationNumber = iterationNumber;
		}

        /**
         * Appends "[folder#key]", where key is the piped answer id for this iteration if one
         * exists, else the iteration number. For example, folder F1 at iteration 2 with
         * pipeAnswerIds {a,b,c} gives "[F1#c]".
         */
        public void getLoopAnswerId(StringBuffer res) {
            res.append('[');
            res.append(folderId);
            res.append('#');
        	if (pipeAnswerIds != null && iterationNumber < pipeAnswerIds.length) {
        		res.append(pipeAnswerIds[iterationNumber]);
            } else {
            	res.append(iterationNumber);
            }
            res.append(']');
        }

		/**
		 * Returns a new record for the following iteration, or null when the loop is finished. A
		 * false while condition lowers maxIterations to the current iteration, so the check below
		 * fails. With maxIterations 3, iteration 1 yields iteration 2, and iteration 2 yields null
		 * because 3 < 3 is false.
		 */
		public LoopInfo nextIteration(SurveyInstance surveyInstance, CompassSurveyItem loopStartFolder) {
	        if (loopStartFolder.getLoopWhileCondition() != null) {
	            boolean b = surveyInstance.evaluateCondition(loopStartFolder.getLoopWhileCondition());
	            if (!b) {
	                maxIterations = iterationNumber;
	            }
	        }
			if (iterationNumber + 1 < maxIterations) {
	            LoopInfo res = new LoopInfo(folderId, iterationNumber + 1);
	            res.maxIterations = maxIterations;
	            res.pipeFromAnswer = pipeFromAnswer;
	            res.pipeAnswerIds = pipeAnswerIds;
	            return res;
			}
			return null;
		}

		/**
		 * Sets maxIterations in three steps, where each later step overrides the earlier ones: an
		 * explicit loop count, then a while condition (100 if true, 0 if false), then the number
		 * of piped answer ids.
		 */
		public void initLoop(SurveyInstance surveyInstance, CompassSurveyItem loopStartFolder) {
			if (loopStartFolder.getNumberOfLoops(surveyInstance) > 0) {
				maxIterations = loopStartFolder.getNumberOfLoops(surveyInstance);
			}
            if (loopStartFolder.getLoopWhileCondition() != null) {
                maxIterations = surveyInstance.evaluateCondition(loopStartFolder.getLoopWhileCondition()) ? 100 : 0;
            }
            if (loopStartFolder.getPipeFrom(surveyInstance) != null) {
                String pipe_from_id = surveyInstance.resolveItemReference(loopStartFolder.getPipeFrom(surveyInstance));
                if (pipe_from_id != null && !pipe_from_id.equals("")) {
                    SurveyInstance.QuestionInstance questionInstance = surveyInstance.getLastQuestionInstance(pipe_from_id);
                    if (questionInstance != null) {
                        Console.println("question " + questionInstance.itemId + " main answer id=" + questionInstance.mainAnswerId);
                        Object questionobj = surveyInstance.reactorSection.getObject(surveyInstance.getInvokeTarget(pipe_from_id));
                        if (questionobj instanceof MultiChoiceInput) {
                            pipeFromAnswer = surveyInstance.getAnswer(questionInstance.mainAnswerId);
                            if (pipeFromAnswer != null) {
                                // Type 45 answers take the ids whose select flag is set. The first
                                // pass counts them so the array can be sized exactly.
                                if (pipeFromAnswer.getType() == 45 && pipeFromAnswer.answerIds!=null) {
                                    int n = 0;
                                    for(int i = 0; i < pipeFromAnswer.answerIds.length; i++) if (pipeFromAnswer.answerSelects[i]) n++;
                                    pipeAnswerIds = new String[n];
                                    int j = 0;
                                    for(int i = 0; i < pipeFromAnswer.answerIds.length; i++) {
                                        if (pipeFromAnswer.answerSelects[i]) { pipeAnswerIds[j] = String.valueOf(pipeFromAnswer.answerIds[i]); j++; }
                                    }
                                } else if (pipeFromAnswer.getType() == 9 && pipeFromAnswer.inputAnswer != null) {
                                    // Type 9 answers hold the ids as comma-separated text. Any
                                    // other type pipes nothing and yields zero iterations.
                                    pipeAnswerIds = pipeFromAnswer.inputAnswer.split(",");
                                } else {
                                    pipeAnswerIds = new String[0];
                                }
                                String pipe_exclude[] = loopStartFolder.getPipeExclude();
                                //remove exclude strings
                                boolean exclude[] = new boolean[pipeAnswerIds.length];
                                int c = 0;
                                for(int i = 0; i < pipeAnswerIds.length; i++) {
                                    for (int j = 0; j < pipe_exclude.length; j++) {
                                        if (pipeAnswerIds[i].equals(pipe_exclude[j])) {
                                            // The flag check counts each id at most once, even if
                                            // it appears several times in the exclude list, so c
                                            // matches the number of marked entries and newIds is
                                            // sized correctly.
                                            if (!exclude[i]) {
                                                exclude[i] = true;
                                                c++;
                                            }
                                        }
                                    }
                                }
                                String newIds[] = new String[pipeAnswerIds.length - c];
                                int j = 0;
                                for(int i = 0; i < pipeAnswerIds.length; i++) {
                                    if (!exclude[i]) {
                                        newIds[j] = pipeAnswerIds[i];
                                        j++;
                                    }
                                }
                                pipeAnswerIds = newIds;
                                // One iteration per remaining id. For example, ids {1,2,3} with
                                // exclude {2,2} give c = 1, newIds {1,3} and two iterations.
                                maxIterations = pipeAnswerIds.length;
                            }
                        } else {
                            Console.println("Piping from question " + pipe_from_id + " not supported, invalid type");
                        }
                    } else {
                        Console.println("Piping from question " + pipe_from_id + " failed, questioninstance not found");
                    }
                } else {
                    Console.println("Piping from question " + surveyInstance.getSurveyObject().xmlElement.getAttribute("pipe_from") + " failed, no question with that id or alias");
                }
            }
            Console.println("Loop max iterations = " + maxIterations);
        }

        /**
         * Assumes pipeAnswerIds is set. An iteration past its end returns a marker string instead
         * of throwing.
         */
        public String getLoopAnswer(MultiChoiceInput mc) {
        	String res = "";
        	if (iterationNumber < pipeAnswerIds.length) res = pipeAnswerIds[iterationNumber];
        	else res = "LOOP INDEX OUT OF BOUNDS";
        	return res;
        }

        public String getPipeText(MultiChoiceInput mc) {
        	String res = "";
        	if (iterationNumber < pipeAnswerIds.length) res = mc.getLabelForItemWithId(pipeAnswerIds[iterationNumber]);
        	else res = "LOOP INDEX OUT OF BOUNDS";
        	return res;
        }
    };

/////////////////// END LOOPINFO CLASS

    private ArrayList<LoopInfo> loopInfos = new ArrayList<LoopInfo>();

    /**
     * Returns this unchanged if the folder's loop is already running or turns out to be empty.
     * Otherwise it returns a copy with the new loop appended as the innermost.
     */
    public LoopState startLoop(SurveyInstance surveyInstance, CompassSurveyItem loopStartFolder) {
        for (LoopInfo x : loopInfos) {
        	// The == test also covers a null itemId matching a null folderId.
        	if (x.folderId == loopStartFolder.itemId
        			|| (x.folderId != null && x.folderId.equals(loopStartFolder.itemId))) {
        		Console.println("Loop error: cannot start loop as it is already running");
        		return this;
        	}
        }

        int maxIterations = 0;
        String loopStartStr = loopStartFolder.getLoopStart();
        if (loopStartStr != null && loopStartStr.length() != 0) {
            // A value starting with '$' is replaced through the reactor section's variables. A
            // value that fails to parse leaves 0.
            String loopStartStrResolved = loopStartStr.charAt(0) == '$'
                    ? surveyInstance.reactorSection.getVariableReplacement(loopStartStr)
                    : loopStartStr;
            try {
                maxIterations = Integer.parseInt(loopStartStrResolved);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The parsed loop-start value is passed as the starting iteration number. initLoop then
        // sets the limit.
        LoopInfo loopInfo = new LoopInfo(loopStartFolder.itemId, maxIterations);
        loopInfo.initLoop(surveyInstance, loopStartFolder);

        // A loop whose starting iteration is not below its limit, such as a false while condition
        // (limit 0), is never added.
        if (loopInfo.iterationNumber >= loopInfo.maxIterations) {
        	Console.println("Empty loop, skipping");
        	return this;
        }
        LoopState res = new LoopState();
        res.loopInfos.addAll(loopInfos);
        res.loopInfos.add(loopInfo);
        return res;
    }

    public LoopState endLoopIteration(SurveyInstance surveyInstance, CompassSurveyItem loopStartFolder) {
    	return endLoopIteration(surveyInstance, loopStartFolder, false);
    }

    /**
     * Copies every other loop into the new state. The matching loop is replaced by its next
     * iteration, or dropped when it has finished or skipRemaining is true. If no loop matches, the
     * result holds the same records.
     */
    public LoopState endLoopIteration(SurveyInstance surveyInstance, CompassSurveyItem loopStartFolder, boolean skipRemaining) {
        
    	LoopState res = new LoopState();
        for (LoopInfo x : loopInfos) {
        	if (!x.folderId.equals(loopStartFolder.itemId)) {
        		res.loopInfos.add(x);
        		continue;
        	}
        	if (skipRemaining == false) {
        	    LoopInfo loopInfo = x.nextIteration(surveyInstance, loopStartFolder);
        	    
        	    if (loopInfo != null) {
        	    	res.loopInfos.add(loopInfo);
        	    }
        	}
        	// Stopping here also leaves out every loop after the matched one in the list, so loops
        	// started inside it end with it.
        	break;
        }
      
        return res;
    }

    public boolean loopExists(CompassSurveyItem loopStartFolder) {
    	return loopExists(loopStartFolder.itemId);
    }

    public boolean loopExists(String folderId) {
        for (LoopInfo x : loopInfos) {
        	if (x.folderId.equals(folderId)) {
        		return true;
        	}
        }
        return false;
    }

    /**
     * Returns the current iteration of the folder's loop, or -1 when that loop is not running.
     */
    public int getLoopCount(String folderId) {
        for (LoopInfo x : loopInfos) {
        	if (x.folderId.equals(folderId)) {
        		return x.iterationNumber;
        	}
        }
        return -1;
    }

    /**
     * The last entry is the innermost loop because startLoop always appends.
     */
    public String getInnermostLoopId() {
    	if (loopInfos.size() > 0) {
    		return loopInfos.get(loopInfos.size()-1).folderId;
    	}
    	return null;
    }
    
    /**
     * Builds the prefix from outermost to innermost, for example "[F1#0].[F2#b].q5". With no loops
     * running, the id is returned unchanged.
     */
    public String getPrefixedAnswerId(String answerId) {
        if (loopInfos.size() == 0) {
            return answerId;
        }
        StringBuffer res = new StringBuffer();
        for (LoopInfo x : loopInfos) {
        	x.getLoopAnswerId(res);
        	res.append('.');
        }
        res.append(answerId);
        return res.toString();
	}

	/**
	 * Matches the piped answer id either exactly or by its final dot-separated part, so a prefixed
	 * id such as "[F1#0].q3" matches "q3". The outermost matching loop wins.
	 */
	public LoopInfo getLoopInfo(String source_qid) {
        for (LoopInfo x : loopInfos) {
        	if (x.pipeFromAnswer==null) continue;
        	String id = x.pipeFromAnswer.answerId;
        	if (id.equals(source_qid) || id.endsWith("." + source_qid)) {
                return x;
        	}
        }
        return null;
	}

	public String getLoopAnswer(String source_qid, MultiChoiceInput mc) {
        LoopInfo loopInfo = getLoopInfo(source_qid);
		String res = null;
		if (loopInfo != null) {
			res = loopInfo.getLoopAnswer(mc);
		}
		return res;
	}

	public String getPipeText(String source_qid, MultiChoiceInput mc) {
		Console.println("LoopState.getPipeText() called, source_qid="+source_qid);
		String res = null;
	    LoopInfo loopInfo = getLoopInfo(source_qid);
		if (loopInfo != null) {
			res = loopInfo.getPipeText(mc);
		}
		return res;
	}

	/**
	 * Per loop, writes the folder id, iteration and limit, then a presence flag with the answer
	 * packet, then a presence flag with the count and each piped id. fetchObject must read the
	 * fields in this same order.
	 */
	@Override
	public void storeObject(DataOutputStream dos) throws IOException {
		dos.writeInt(loopInfos.size());
		for (LoopInfo x : loopInfos) {
			dos.writeUTF(x.folderId);
			dos.writeInt(x.iterationNumber);
			dos.writeInt(x.maxIterations);
            dos.writeBoolean(x.pipeFromAnswer!=null);
            if (x.pipeFromAnswer!=null) {
                x.pipeFromAnswer.writePacket(dos);
            }
            dos.writeBoolean(x.pipeAnswerIds!=null);
            if (x.pipeAnswerIds!=null) {
            	dos.writeInt(x.pipeAnswerIds.length);
            	for (String s : x.pipeAnswerIds) {
            		dos.writeUTF(s);
            	}
            }
		}
	}

	/**
	 * Appends the decoded loops to the current list, so it is meant for a freshly created state.
	 */
	@Override
	public void fetchObject(DataInputStream dis) throws IOException {
		int n = dis.readInt();
		for(int i = 0; i < n; i++) {
			String folderId = dis.readUTF();
			int iterationNumber = dis.readInt();
			int maxIterations = dis.readInt();
            AnswerPacket pipeFromAnswer = null;
            boolean b = dis.readBoolean();
            if (b) {
                // Reads the packet back with the generic packet parser and casts it, matching
                // writePacket in storeObject.
                pipeFromAnswer = (AnswerPacket)AnswerPacket.readParsePacket(dis);
            }
            String pipeAnswerIds[] = null;
            b = dis.readBoolean();
            if (b) {
                int m = dis.readInt();
                pipeAnswerIds = new String[m];
                for (int j = 0; j < m; j++) {
                	pipeAnswerIds[j] = dis.readUTF();
                }
            }
        	LoopInfo loopInfo = new LoopInfo(folderId, iterationNumber);
        	loopInfo.maxIterations = maxIterations;
        	loopInfo.pipeAnswerIds = pipeAnswerIds;
        	loopInfo.pipeFromAnswer = pipeFromAnswer;
            loopInfos.add(loopInfo);
		}
	}
}
