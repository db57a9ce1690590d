/*
 * Turns the raw responses from one ear's tone hearing test, held in a shared SelfTestingParameters
 * object, into a grade, per-cell result strings, a text report and strings stored on a SelfTesting
 * record. Hear_Tone_results must run first. It stores the SelfTesting object that scoring and
 * SaveSelfFitting write to, scores the test through RL_Testing_Fraction and RL_Testing_Results,
 * then fills the noise strings and the Record_Hear_Tone_TF and Record_Hear_Tone_DB tables. SaveFle
 * prints those tables and counters to a timestamped file, and SaveSelfFitting appends the DB table
 * rows to the SelfTesting frequency strings. Scores pick the ear from iRL_Channel, while stored
 * results and the report header go by the Left_Channel and Right_Channel flags.
 */
package com.velveza.ald1704.selfTesting.tone;

import android.os.Environment;
import android.util.Log;

import com.velveza.ald1704.selfTesting.SelfTestingParameters;
import com.galdeno.SelfTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Keeps no results of its own beyond copies made for the report; every computed value is written
 * back into selfTestingParameters or selfTesting.
 */
public class Record_Hear_Tone_results {
	public SelfTestingParameters selfTestingParameters;
	/**
	 * Stays null until Hear_Tone_results stores it, so RL_Testing_Results and SaveSelfFitting
	 * throw a NullPointerException if called earlier.
	 */
	private SelfTesting selfTesting;	
	/**
	 * Filled by SaveFle as finished report lines, each ending in a newline.
	 */
	public String Name, Age, Gender,Fraction, Date;      //測試者資訊
	public int[] Frequency,FreqAudio_Volume;             //紀錄FreqAudio[]裡面的值
	public int Volumn_column = 0, Record_Hear_Tone_TF_row = 0, Record_Hear_Tone_TF_column = 0;  //設定行和列大小
	
	/**
	 * Assigned only by SaveSelfFitting, as a reference to the parameters' table.
	 */
	public String[][] Record_Hear_Tone_DB;                      //存放dB及判別聽的到聽不到的字串陣列
	
	
	public String[][] Record_Hear_Tone_TF;                      //存放dB及判別聽的到聽不到的字串陣列
	/**
	 * Save_FileName is null until FileName() runs; Filepath ends with "/" so the name is appended
	 * directly to it.
	 */
	public String Save_FileName = null, FileName = "mHear results", Filepath = Environment.getExternalStorageDirectory().getPath()+"/mHear/" ;
		
	/**
	 * Builds "mHear results_<timestamp>.txt" at one-second resolution. Two saves within the same
	 * second get the same name and, because SaveFle opens in append mode, write to the same file.
	 */
	private void FileName(){
		SimpleDateFormat sDateFormat    = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");    
        String date_str   = sDateFormat.format(new java.util.Date());
        Save_FileName = FileName + "_"+ date_str +".txt";	
	}
	
	/**
	 * Only stores the parameters; selfTesting is supplied later through Hear_Tone_results.
	 */
	public Record_Hear_Tone_results(SelfTestingParameters params) {
		this.selfTestingParameters = params;
	}


	/**
	 * For each row X of Hear_Process, picks one volume value and adds it to the left or right
	 * fraction list and to a running sum, then passes the sum to RL_Testing_Results for grading.
	 */
	public void  RL_Testing_Fraction(){
        double fraction_number = 0;
        
        for(int X = 0;X<selfTestingParameters.Hear_Process_X;X++)
        {
        	// Scans from the last Y column down to 0, and the first cell whose response sum
        	// exceeds 1 supplies the row's value.
        	for(int Y=selfTestingParameters.Hear_Process_Y-1;Y>=0;Y--)	{
        		int HearProcess_Z_Sum=0;
        		// Cell layout: element 0 holds the response count n, and elements 1..n hold the
        		// responses, which are summed.
        		int HearProcess_Z_Number = selfTestingParameters.Hear_Process[X][Y][0];
        		if(HearProcess_Z_Number!=0)	{
        			for(int Z=1;Z<=HearProcess_Z_Number;Z++) HearProcess_Z_Sum += selfTestingParameters.Hear_Process[X][Y][Z];
        			
        			if(HearProcess_Z_Sum > 1){
        				if(selfTestingParameters.iRL_Channel == 0) {
        					selfTestingParameters.arrFraction_Left.add(selfTestingParameters.FreqAudio_Volume[Y]);
        				} else if(selfTestingParameters.iRL_Channel == 1) {
        					selfTestingParameters.arrFraction_Right.add(selfTestingParameters.FreqAudio_Volume[Y]);
        				}
        				fraction_number += selfTestingParameters.FreqAudio_Volume[Y];        				
        				// Leaves the Y scan after the first qualifying cell, so each row
        				// contributes at most one value.
        				break;
        			} else if(Y==0 && (HearProcess_Z_Sum==0 || HearProcess_Z_Sum==1)) {
        				if(selfTestingParameters.iRL_Channel == 0) {
        					selfTestingParameters.arrFraction_Left.add(selfTestingParameters.Not_Hear_Fraction);
        				} else if(selfTestingParameters.iRL_Channel == 1) {
        					selfTestingParameters.arrFraction_Right.add(selfTestingParameters.Not_Hear_Fraction);
        				}        				
        				fraction_number += selfTestingParameters.Not_Hear_Fraction;
        			}
        		}
        	}
        }
        RL_Testing_Results(fraction_number);
	}

	
	
	/**
	 * Grades the average of the summed values, sets the ear's score on selfTesting, and records
	 * the sum, average and grade in the parameters for the ear chosen by the channel flags.
	 */
	public void RL_Testing_Results(double fraction_number)
	{
		String Testing_Results = null;
		int RL_Channel_Results_PIC_index = 0;
		// Bands: up to 25 is A (1), 26–39 is B (2), 40–54 is C (3), 55–69 is D (4), exactly 70 is
		// E (5), above 70 is F (6). For example, a sum of 180 over 4 frequencies gives 45, which
		// is grade C and score 3.
		final int A_Min = 25, B_Min = 26, B_Max = 39, C_Min = 40, C_Max = 54, D_Min = 55, D_Max = 69, E_Min = 70, F_Min= 70;
		
		// If Frequency is empty this is a division by zero. A positive sum gives Infinity and
		// lands in F, while a sum of 0 gives NaN, which fails every test and reaches the final
		// else.
		double avg_fraction = fraction_number / selfTestingParameters.Frequency.length;
		if (avg_fraction <= A_Min){
			Testing_Results="A";
			RL_Channel_Results_PIC_index = 1;
			if(selfTestingParameters.iRL_Channel == 0) {
				selfTesting.setScore_L(1);
			} else if(selfTestingParameters.iRL_Channel == 1) {
				selfTesting.setScore_R(1);
			}
			
		}
		else if (avg_fraction >= B_Min && avg_fraction <= B_Max){
			Testing_Results="B";
			RL_Channel_Results_PIC_index = 2;
			if(selfTestingParameters.iRL_Channel == 0) {
				selfTesting.setScore_L(2);
			} else if(selfTestingParameters.iRL_Channel == 1) {
				selfTesting.setScore_R(2);
			}
		}
		else if (avg_fraction >= C_Min && avg_fraction <= C_Max){
			Testing_Results="C";
			RL_Channel_Results_PIC_index = 3;
			if(selfTestingParameters.iRL_Channel == 0) {
				selfTesting.setScore_L(3);
			} else if(selfTestingParameters.iRL_Channel == 1) {
				selfTesting.setScore_R(3);
			}
		}
		else if (avg_fraction >= D_Min && avg_fraction <= D_Max){
			Testing_Results="D";
			RL_Channel_Results_PIC_index = 4;
			if(selfTestingParameters.iRL_Channel == 0) {
				selfTesting.setScore_L(4);
			} else if(selfTestingParameters.iRL_Channel == 1) {
				selfTesting.setScore_R(4);
			}			
		}		
		else if (avg_fraction == E_Min){
			Testing_Results="E";
			RL_Channel_Results_PIC_index = 5;
			if(selfTestingParameters.iRL_Channel == 0) {
				selfTesting.setScore_L(5);
			} else if(selfTestingParameters.iRL_Channel == 1) {
				selfTesting.setScore_R(5);
			}	
		}		
		else if (avg_fraction > F_Min){
			Testing_Results="F";
			RL_Channel_Results_PIC_index = 6;
			if(selfTestingParameters.iRL_Channel == 0) {
				selfTesting.setScore_L(6);
			} else if(selfTestingParameters.iRL_Channel == 1) {
				selfTesting.setScore_R(6);
			}			
		} else {
			selfTesting.setScore_L(0);
			selfTesting.setScore_R(0);
		}
		
		
		// Storage follows the Left_Channel/Right_Channel flags, not iRL_Channel. If both flags are
		// set or neither is, nothing is stored here, although the score above was already set.
		if(selfTestingParameters.Left_Channel == 1 && selfTestingParameters.Right_Channel == 0){
			selfTestingParameters.L_Channel_Fraction = fraction_number;
			selfTestingParameters.L_Channel_Fraction_AVG = avg_fraction;
			selfTestingParameters.L_Channel_Results = Testing_Results;//string
			// Reads the score back from selfTesting, so it matches the band chosen above, or 0
			// from the else branch.
			selfTestingParameters.iL_Channel_Results = selfTesting.getScore_L();
			selfTestingParameters.L_Channel_Results_PIC_index = RL_Channel_Results_PIC_index;//int
			selfTestingParameters.RL_Testing_Results = Testing_Results;    //string
		}else if(selfTestingParameters.Right_Channel == 1 && selfTestingParameters.Left_Channel == 0){
			selfTestingParameters.R_Channel_Fraction = fraction_number;
			selfTestingParameters.R_Channel_Fraction_AVG = avg_fraction;
			selfTestingParameters.R_Channel_Results = Testing_Results;   //string
			selfTestingParameters.iR_Channel_Results = selfTesting.getScore_R();
			selfTestingParameters.R_Channel_Results_PIC_index = RL_Channel_Results_PIC_index; //int
			selfTestingParameters.RL_Testing_Results = Testing_Results; //string
		}
	}
	
	
	
	
	
	/**
	 * Entry point. It stores selfTesting, copies the email, scores the test, builds the noise
	 * strings, sets the ear label and fills the T/F and DB tables for each Hear_Process cell.
	 */
	public void Hear_Tone_results(SelfTesting selfTesting)
	{
		// Must precede RL_Testing_Fraction, because RL_Testing_Results writes scores through this
		// reference.
		this.selfTesting = selfTesting;
		selfTesting.setEmail(selfTestingParameters.strEmail);
		
        RL_Testing_Fraction(); //計算分數
                 
        // Collects every noise triple into one string per [V][W] cell. These cells are read back
        // below as DB_Record_Noise_dB[X][Y] for the matching Hear_Process cell.
        for(int V=0;V<selfTestingParameters.Record_Noise_dB_V;V++){
        	for(int W=0;W<selfTestingParameters.Record_Noise_dB_W;W++){
        		for(int X=0;X<selfTestingParameters.Record_Noise_dB_X;X++){
        			for(int Y=0;Y<selfTestingParameters.Record_Noise_dB_Y;Y++){        				
        				// A first element of -1 marks an unused slot, which is skipped.
        				if(selfTestingParameters.Record_Noise_dB[V][W][X][Y][0]!= -1){
            	            String Noise_dB="("+selfTestingParameters.Record_Noise_dB[V][W][X][Y][0]+","+selfTestingParameters.Record_Noise_dB[V][W][X][Y][1]+","+selfTestingParameters.Record_Noise_dB[V][W][X][Y][2]+")";
            				// The first entry replaces null and later ones append, so two triples
            				// give "(3,5,7);(4,6,8);". Calling this method again on the same
            				// parameters appends the triples once more.
            				if(selfTestingParameters.DB_Record_Noise_dB [V][W] == null) {
            					selfTestingParameters.DB_Record_Noise_dB [V][W] = Noise_dB+";";//紀錄各頻率的 dB 
            				} else if(selfTestingParameters.DB_Record_Noise_dB [V][W] != null) {
            					selfTestingParameters.DB_Record_Noise_dB [V][W] += (Noise_dB+";");//紀錄各頻率的 dB 
            				}
        				}
        			}
        		}
        	}
        }

        
		/*設定這次測試是左耳/右耳*/
		if(selfTestingParameters.Left_Channel == 1 && selfTestingParameters.Right_Channel == 0)
	        selfTestingParameters.RL_Channel="左耳";
		else if(selfTestingParameters.Right_Channel == 1 && selfTestingParameters.Left_Channel == 0)
	        selfTestingParameters.RL_Channel="右耳";

        // Builds, for each cell with responses, a digit string from its responses and a T/F
        // verdict from the share of responses summed against the count.
        for(int X = 0;X<selfTestingParameters.Hear_Process_X;X++)
        {
        	for(int Y=0;Y<selfTestingParameters.Hear_Process_Y;Y++)
        	{
        		String Hear_Process_Str_Temp = "";
        		int HearProcess_Z_Sum=0;
        		int HearProcess_Z_Number = selfTestingParameters.Hear_Process[X][Y][0];
        		/***************未確定是聽得到還是聽不到*****************/
        		if(HearProcess_Z_Number!=0)
        		{
        			for(int Z=1;Z<=HearProcess_Z_Number;Z++)
        			{
        				HearProcess_Z_Sum += selfTestingParameters.Hear_Process[X][Y][Z];
        				// In the last column, a cell with 4 responses keeps only responses 1, 3
        				// and 4: 1,0,1,1 becomes "111". Any other count keeps every response.
        				if(Y==selfTestingParameters.Hear_Process_Y-1)
         				{        					 
        					if(HearProcess_Z_Number==4) {
        						if(Z==1 || Z==3 || Z==4)
        							Hear_Process_Str_Temp = Hear_Process_Str_Temp + selfTestingParameters.Hear_Process[X][Y][Z];
        					}        					 
        					else
        						Hear_Process_Str_Temp = Hear_Process_Str_Temp + selfTestingParameters.Hear_Process[X][Y][Z];
        				}        				
        				else{
        					// With 3 responses outside the last column, the first digit is
        					// response 1 unless that is "0", in which case response 2 replaces it;
        					// response 3 is always appended. So 0,1,1 gives "11", 1,0,1 gives "11"
        					// and 0,0,1 gives "01".
        					if(HearProcess_Z_Number==3){
        					    if(Z==3)
		    					   Hear_Process_Str_Temp = Hear_Process_Str_Temp + selfTestingParameters.Hear_Process[X][Y][Z];	
        					    else if(Hear_Process_Str_Temp.isEmpty())
        						   Hear_Process_Str_Temp = Hear_Process_Str_Temp + selfTestingParameters.Hear_Process[X][Y][Z];
        					    else if(Hear_Process_Str_Temp.equals("0"))
        					    	Hear_Process_Str_Temp = String.valueOf(selfTestingParameters.Hear_Process[X][Y][Z]);
			      		    }
        					else{        							   
        						// Any other count keeps every response digit in order.
        						Hear_Process_Str_Temp = Hear_Process_Str_Temp + selfTestingParameters.Hear_Process[X][Y][Z];
        					}
        				}
        				
        			}

        			// The count is non-zero here, so there is no division by zero; 2 summed over 3
        			// responses gives 0.666….
        			double Hear_Probability = Double.valueOf(HearProcess_Z_Sum) / Double.valueOf(HearProcess_Z_Number);
        			BigDecimal bg = new BigDecimal(Hear_Probability);
        				// At or above the threshold the cell is marked T. The DB value prefixes
        				// the digits with 1 so leading zeros count: "011" gives 1011, which is 11.
        				// If the cell had no noise entries, Java string concatenation appends the
        				// text "null".
        				if(Hear_Probability >= selfTestingParameters.Hear_TrueFalse_Threshold)
        				{
        					selfTestingParameters.Record_Hear_Tone_TF[X][Y] = "T "+Hear_Process_Str_Temp+" "+selfTestingParameters.DB_Record_Noise_dB [X][Y];
        					selfTestingParameters.Record_Hear_Tone_DB[X][Y] = String.valueOf(binTodec("1"+Hear_Process_Str_Temp)) + selfTestingParameters.DB_Record_Noise_dB [X][Y];
        				}       			        
        				else 
        				{
        					// bg is cut to one decimal (0.666… becomes 0.6) and compared with
        					// Hear_TrueFalse_Threshold_1_3. This branch and the else below write
        					// the same F entry, so the comparison does not change the result.
        					if(Double.compare(bg.setScale(1,BigDecimal.ROUND_DOWN).doubleValue(),selfTestingParameters.Hear_TrueFalse_Threshold_1_3)>= -1 && //測試條件 大於等於  -1
        					   Double.compare(bg.setScale(1,BigDecimal.ROUND_DOWN).doubleValue(),selfTestingParameters.Hear_TrueFalse_Threshold_1_3)!=0)
        					{
        						// The probability is below Hear_TrueFalse_Threshold here, so the
        						// cell is written as missed.
        						if(Hear_Probability < selfTestingParameters.Hear_TrueFalse_Threshold)
        						{
        							selfTestingParameters.Record_Hear_Tone_TF[X][Y] = "F "+Hear_Process_Str_Temp+" "+selfTestingParameters.DB_Record_Noise_dB[X][Y];
        							// A leading 0 adds nothing, so an F value is the digits alone:
        							// "11" gives 3, where a T cell with "11" would give 7.
        							selfTestingParameters.Record_Hear_Tone_DB[X][Y] = String.valueOf(binTodec("0"+Hear_Process_Str_Temp)) + selfTestingParameters.DB_Record_Noise_dB [X][Y];
        						}
        					}
        					else { 
        						selfTestingParameters.Record_Hear_Tone_TF[X][Y] = "F "+Hear_Process_Str_Temp+" "+selfTestingParameters.DB_Record_Noise_dB[X][Y];
        						selfTestingParameters.Record_Hear_Tone_DB[X][Y] = String.valueOf(binTodec("0"+Hear_Process_Str_Temp)) + selfTestingParameters.DB_Record_Noise_dB [X][Y];
        					}
        				}        			    
        		} 
        	}
        }

	}

	
	/**
	 * Reads the string as base 2, most significant digit first: "1011" goes 1, 2, 5, 11. Each
	 * character is parsed separately, so a non-digit throws NumberFormatException and digits above
	 * 1 are still weighted. An empty string returns 0, and more than 31 significant bits overflow
	 * the int.
	 */
	private int binTodec(String num){
		  int sum=0;
		  for(int i=0;i<num.length();i++){
		   String str = String.valueOf(num.charAt(i));
		   sum = sum*2+Integer.valueOf(str);
		  }
		  return sum;

	}
	
	
	
	/**
	 * Writes one report per call to Filepath + Save_FileName. The report holds the ear header,
	 * person details and grade, then the hearing table, the miss and blank counts, a reliability
	 * verdict and every sound/action pair.
	 */
	public void SaveFle()
	{
		  
		  // This timestamp feeds only the Date line; FileName() takes its own, so the two can
		  // differ if the second changes between them.
		  SimpleDateFormat sDateFormat    = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");    
		  String date_str   = sDateFormat.format(new java.util.Date());
		  // Must run before any use of Save_FileName below.
		  FileName();
		  
		  Name = "測試者"+" : "+selfTestingParameters.Name+"\n";             //測試者名子
		  Age= "年齡"+" : "+selfTestingParameters.Age+"\n";            //測試者年齡
		  Gender= "性別"+" : "+selfTestingParameters.Gender+"\n";         //測試者性別
		  Fraction= "測驗分數"+" : "+selfTestingParameters.RL_Testing_Results+"\n";       //測試者分數
		  Date = "測驗日期"+" : "+ date_str+"\n";                          //測試日期
		  Frequency = selfTestingParameters.Frequency;                              //頻率
		  FreqAudio_Volume = selfTestingParameters.FreqAudio_Volume;                       //音量
		  Record_Hear_Tone_TF=selfTestingParameters.Record_Hear_Tone_TF;
  
		  // These run before the try block, so an empty or null table throws to the caller rather
		  // than being caught below.
		  Volumn_column= FreqAudio_Volume.length;                                     //column
		  Record_Hear_Tone_TF_row=Record_Hear_Tone_TF.length;                         //row
		  Record_Hear_Tone_TF_column=Record_Hear_Tone_TF[0].length;                   //column

		FileOutputStream fileOutputStream = null;
		try {
			File folders = new File(Filepath);
			// mkdir creates only the last directory level and its result is not checked; if the
			// folder is missing afterwards, opening the stream throws and is caught below.
			folders.mkdir();
			
			if (!(new File(Filepath + Save_FileName)).exists()) {
				(new File(Filepath + Save_FileName)).createNewFile();
			}
			// Append mode means an existing file with the same name is extended, not overwritten.
			fileOutputStream = new FileOutputStream(new File(
					Filepath + Save_FileName), true);

			String RL_Test_results;

			// The ear header line is written only when exactly one channel flag is set.
			if (selfTestingParameters.Right_Channel == 0
					&& selfTestingParameters.Left_Channel == 1) {
				RL_Test_results = "左耳測試結果" + "\n";
				fileOutputStream.write(RL_Test_results.getBytes());
			} else if (selfTestingParameters.Right_Channel == 1
					&& selfTestingParameters.Left_Channel == 0) {
				RL_Test_results = "右耳測試結果" + "\n";
				fileOutputStream.write(RL_Test_results.getBytes());
			}

			fileOutputStream.write(Name.getBytes());
			fileOutputStream.write(Age.getBytes());
			fileOutputStream.write(Gender.getBytes());
			fileOutputStream.write(Fraction.getBytes());
			fileOutputStream.write(Date.getBytes());
			
			String Hear_Tone_Str = null;
			// The header row is a tab followed by one "<volume>dB" per column, so volumes 30 and
			// 40 give "\t30dB\t40dB\t".
			for (int Volumn_Tem = 0; Volumn_Tem < Volumn_column; Volumn_Tem++) {
				if (Volumn_Tem == 0) {
					Hear_Tone_Str = "\t";
					fileOutputStream.write(Hear_Tone_Str.getBytes());
				}
				Hear_Tone_Str = FreqAudio_Volume[Volumn_Tem] + "dB" + "\t";
				fileOutputStream.write(Hear_Tone_Str.getBytes());
			}
			
			// Each row is labelled by Frequency at the same index, which requires Frequency to
			// have at least as many entries as the table has rows. Every row prints the column
			// count of row 0, and a null cell prints as "null".
			for (int Frequency_Row_Tem = 0; Frequency_Row_Tem < Record_Hear_Tone_TF_row; Frequency_Row_Tem++) {
				if (Frequency_Row_Tem == 0) {
					Hear_Tone_Str = "\n";
					fileOutputStream.write(Hear_Tone_Str.getBytes());
				}
				Hear_Tone_Str = Frequency[Frequency_Row_Tem] + "Hz" + "\t";
				fileOutputStream.write(Hear_Tone_Str.getBytes());
				for (int Frequency_Column_Tem = 0; Frequency_Column_Tem < Record_Hear_Tone_TF_column; Frequency_Column_Tem++) {
					Hear_Tone_Str = Record_Hear_Tone_TF[Frequency_Row_Tem][Frequency_Column_Tem] + "" + "\t";

					fileOutputStream.write(Hear_Tone_Str.getBytes());
				}
				Hear_Tone_Str = "\n";
				fileOutputStream.write(Hear_Tone_Str.getBytes());

			}
			Hear_Tone_Str = "\n\n";
			fileOutputStream.write(Hear_Tone_Str.getBytes());
			
			Hear_Tone_Str = "Frequency Miss : ";
			fileOutputStream.write(Hear_Tone_Str.getBytes());
			int iFreqMissTotal = 0;
			// Sums the first FreqVol_max_index entries of arrFreqMiss.
			for(int k=0; k<selfTestingParameters.FreqVol_max_index; k++) {
				iFreqMissTotal += selfTestingParameters.arrFreqMiss[k];
			}
			Hear_Tone_Str = String.format("%d", iFreqMissTotal);
			fileOutputStream.write(Hear_Tone_Str.getBytes());
			
			Hear_Tone_Str = "\n";
			fileOutputStream.write(Hear_Tone_Str.getBytes());
			
			Hear_Tone_Str = "Blank Test : ";
			fileOutputStream.write(Hear_Tone_Str.getBytes());
			int iBlankTestTotal = 0;
			// Float division: a click share of at least half writes 0, otherwise 1. With
			// iBlank_Count at 0, any clicks give Infinity and so 0, while no clicks give NaN and
			// so 1.
			if(((float)selfTestingParameters.iBlank_Click / (float)selfTestingParameters.iBlank_Count) >= 0.5) {
				Hear_Tone_Str = "0";
				fileOutputStream.write(Hear_Tone_Str.getBytes());
				iBlankTestTotal = 0;
			} else {
				Hear_Tone_Str = "1";
				fileOutputStream.write(Hear_Tone_Str.getBytes());
				iBlankTestTotal = 1;
			}

			Hear_Tone_Str = "\n";
			fileOutputStream.write(Hear_Tone_Str.getBytes());
			
			Hear_Tone_Str = "Reliability : ";
			fileOutputStream.write(Hear_Tone_Str.getBytes());
			// The verdict is POOR if the miss total times the blank flag is below 3. A blank flag
			// of 0 always gives POOR; 4 misses with a flag of 1 gives 4, which is OK.
			if((iFreqMissTotal*iBlankTestTotal) < 3) {				
				Hear_Tone_Str = "POOR";
				fileOutputStream.write(Hear_Tone_Str.getBytes());
			} else {
				Hear_Tone_Str = "OK";
				fileOutputStream.write(Hear_Tone_Str.getBytes());				
			}
			Hear_Tone_Str = "\n";
			fileOutputStream.write(Hear_Tone_Str.getBytes());

			Log.v("Record test result", "arrSound count = " + selfTestingParameters.arrSound.size());
			Log.v("Record test reslut", "arrAction count = " + selfTestingParameters.arrAction.size());
        	// Pairs sounds with actions by index, so arrAction needs at least as many entries as
        	// arrSound. Because each action is formatted with %d, it must be an integral number.
        	for(int Count = 0; Count < selfTestingParameters.arrSound.size(); Count++) {
        		Hear_Tone_Str = String.format("%s : %d", selfTestingParameters.arrSound.get(Count), selfTestingParameters.arrAction.get(Count));
	    		
	    		fileOutputStream.write(Hear_Tone_Str.getBytes());
	    		Hear_Tone_Str = "\n";
	    		fileOutputStream.write(Hear_Tone_Str.getBytes());
        	}
			// The finally block closes the stream again; closing an already closed
			// FileOutputStream has no further effect.
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Also closes a stream left open by an error part way through the report.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Stamps the end time for the ear in iRL_Channel, then appends each of the first four DB table
	 * rows to that ear's frequency string on selfTesting.
	 */
	public void SaveSelfFitting() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Any iRL_Channel value other than 0 stamps the right-ear end time.
		if(selfTestingParameters.iRL_Channel == 0) {
			selfTesting.setTestDate_L_End(sdf.format(calendar.getTime()));
		} else {
			selfTesting.setTestDate_R_End(sdf.format(calendar.getTime()));			
		}
		
		Record_Hear_Tone_DB = selfTestingParameters.Record_Hear_Tone_DB;
		// Rows 0 to 3 go to the 1000, 500, 2000 and 4000 Hz strings in that order; any further
		// rows are ignored.
		for(int i=0; i<Record_Hear_Tone_DB.length; i++) {
			 if(i == 0){
    		       if(selfTestingParameters.iRL_Channel == 0) {
    		    	   // get(i) reads by position, so the fraction list must hold an entry for
    		    	   // this row from RL_Testing_Fraction; otherwise it throws
    		    	   // IndexOutOfBoundsException.
    		    	   selfTesting.setL_1000Hz(selfTesting.getL_1000Hz() + String.valueOf(selfTestingParameters.arrFraction_Left.get(0)) + "|");  
    		       } else if(selfTestingParameters.iRL_Channel == 1){
    		    	   selfTesting.setR_1000Hz(selfTesting.getR_1000Hz() + String.valueOf(selfTestingParameters.arrFraction_Right.get(0)) + "|");
    		       }
                   // Every row is walked with the length of row 0. Each cell is appended with "|"
                   // after it except the last, and a null cell becomes "0()". A fraction of 30
                   // with cells "11(3,5,7);" and null appends "30|11(3,5,7);|0()".
                   for(int j=0; j<Record_Hear_Tone_DB[0].length; j++) {
                	   if(Record_Hear_Tone_DB[i][j] == null) {
                		   if(j== (Record_Hear_Tone_DB[0].length - 1)) {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_1000Hz(selfTesting.getL_1000Hz() + "0()");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_1000Hz(selfTesting.getR_1000Hz() + "0()");
                			   }
                		   } else {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_1000Hz(selfTesting.getL_1000Hz() + "0()|");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_1000Hz(selfTesting.getR_1000Hz() + "0()|");
                			   }                			   
                		   }
                	   } else {
                		   if(j== (Record_Hear_Tone_DB[0].length - 1)) {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_1000Hz(selfTesting.getL_1000Hz() + Record_Hear_Tone_DB[i][j]);
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_1000Hz(selfTesting.getR_1000Hz() + Record_Hear_Tone_DB[i][j]);
                			   }
                		   } else {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_1000Hz(selfTesting.getL_1000Hz() + Record_Hear_Tone_DB[i][j] + "|");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_1000Hz(selfTesting.getR_1000Hz() + Record_Hear_Tone_DB[i][j] + "|");
                			   }
                		   }
                	   }
                   }
               } else if(i == 1) {
            	   // Row 1 fills the 500 Hz strings in the same layout as row 0, reading list
            	   // entry 1.
            	   if(selfTestingParameters.iRL_Channel == 0) {
            		   selfTesting.setL_500Hz(selfTesting.getL_500Hz() + String.valueOf(selfTestingParameters.arrFraction_Left.get(1)) + "|");
            	   } else if(selfTestingParameters.iRL_Channel == 1) {
            		   selfTesting.setR_500Hz(selfTesting.getR_500Hz() + String.valueOf(selfTestingParameters.arrFraction_Right.get(1)) + "|");            		   
            	   }
                   for(int j=0; j<Record_Hear_Tone_DB[0].length; j++) {
                	   if(Record_Hear_Tone_DB[i][j] == null) {
                		   if(j== (Record_Hear_Tone_DB[0].length - 1)) {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_500Hz(selfTesting.getL_500Hz() + "0()");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_500Hz(selfTesting.getR_500Hz() + "0()");
                			   }
                		   } else {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_500Hz(selfTesting.getL_500Hz() + "0()|");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_500Hz(selfTesting.getR_500Hz() + "0()|");
                			   }            			   
                		   }
                	   } else {
                		   if(j== (Record_Hear_Tone_DB[0].length - 1)) {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_500Hz(selfTesting.getL_500Hz() + Record_Hear_Tone_DB[i][j]);
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_500Hz(selfTesting.getR_500Hz() + Record_Hear_Tone_DB[i][j]);
                			   }
                		   } else {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_500Hz(selfTesting.getL_500Hz() + Record_Hear_Tone_DB[i][j] + "|");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_500Hz(selfTesting.getR_500Hz() + Record_Hear_Tone_DB[i][j] + "|");
                			   }
                		   }
                	   }
                   }
               } else if(i == 2) {
            	   // Row 2 fills the 2000 Hz strings, reading list entry 2.
            	   if(selfTestingParameters.iRL_Channel == 0) {
            		   selfTesting.setL_2000Hz(selfTesting.getL_2000Hz() + String.valueOf(selfTestingParameters.arrFraction_Left.get(2)) + "|");
            	   } else if(selfTestingParameters.iRL_Channel == 1) {
            		   selfTesting.setR_2000Hz(selfTesting.getR_2000Hz() + String.valueOf(selfTestingParameters.arrFraction_Right.get(2)) + "|");            		   
            	   }
                   for(int j=0; j<Record_Hear_Tone_DB[0].length; j++) {
                	   if(Record_Hear_Tone_DB[i][j] == null) {
                		   if(j== (Record_Hear_Tone_DB[0].length - 1)) {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_2000Hz(selfTesting.getL_2000Hz() + "0()");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_2000Hz(selfTesting.getR_2000Hz() + "0()");
                			   }
                		   } else {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_2000Hz(selfTesting.getL_2000Hz() + "0()|");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_2000Hz(selfTesting.getR_2000Hz() + "0()|");
                			   }            			   
                		   }
                	   } else {
                		   if(j== (Record_Hear_Tone_DB[0].length - 1)) {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_2000Hz(selfTesting.getL_2000Hz() + Record_Hear_Tone_DB[i][j]);
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_2000Hz(selfTesting.getR_2000Hz() + Record_Hear_Tone_DB[i][j]);
                			   }
                		   } else {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_2000Hz(selfTesting.getL_2000Hz() + Record_Hear_Tone_DB[i][j] + "|");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_2000Hz(selfTesting.getR_2000Hz() + Record_Hear_Tone_DB[i][j] + "|");
                			   }
                		   }
                	   }
                   }
               } else if(i == 3) {
            	   // Row 3 fills the 4000 Hz strings, reading list entry 3.
            	   if(selfTestingParameters.iRL_Channel == 0) {
            		   selfTesting.setL_4000Hz(selfTesting.getL_4000Hz() + String.valueOf(selfTestingParameters.arrFraction_Left.get(3)) + "|");
            	   } else if(selfTestingParameters.iRL_Channel == 1){
            		   selfTesting.setR_4000Hz(selfTesting.getR_4000Hz() + String.valueOf(selfTestingParameters.arrFraction_Right.get(3)) + "|");            			   
            	   }
                   for(int j=0; j<Record_Hear_Tone_DB[0].length; j++) {
                	   if(Record_Hear_Tone_DB[i][j] == null) {
                		   if(j== (Record_Hear_Tone_DB[0].length - 1)) {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_4000Hz(selfTesting.getL_4000Hz() + "0()");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_4000Hz(selfTesting.getR_4000Hz() + "0()");
                			   }
                		   } else {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_4000Hz(selfTesting.getL_4000Hz() + "0()|");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_4000Hz(selfTesting.getR_4000Hz() + "0()|");
                			   }            			   
                		   }
                	   } else {
                		   if(j== (Record_Hear_Tone_DB[0].length - 1)) {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_4000Hz(selfTesting.getL_4000Hz() + Record_Hear_Tone_DB[i][j]);
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_4000Hz(selfTesting.getR_4000Hz() + Record_Hear_Tone_DB[i][j]);
                			   }
                		   } else {
                			   if(selfTestingParameters.iRL_Channel == 0) {
                				   selfTesting.setL_4000Hz(selfTesting.getL_4000Hz() + Record_Hear_Tone_DB[i][j] + "|");
                			   } else if(selfTestingParameters.iRL_Channel == 1) {
                				   selfTesting.setR_4000Hz(selfTesting.getR_4000Hz() + Record_Hear_Tone_DB[i][j] + "|");
                			   }
                		   }
                	   }
                   }
               }			
		}
	}
}
