/*
 * Persists settings and progress through RecordStoreUtils. SavePref writes GameCanvas's language,
 * sound and vibration flags, then for each of three games its finish flag, difficulty, three
 * scores and three levels, then 60 LevelFinish entries per game. LoadPref reads the same fields in
 * the same order, so both methods must change together. SaveGame and LoadGame store an opaque byte
 * array per player index in the store named by SAVE_GAME.
 */
package com.EvleRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Rms
{

	static final String SAVE_GAME[] ={"GAME_SUDO","GAME_DMIN","GAME_MAJ"};


	public static boolean existRMS()
	{
		boolean st = RecordStoreUtils.storeExists("RMSREFLEXION");
		return (st);
	}
	
	public static void SavePref()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeUTF(GameCanvas.Game_Lang);
			dos.writeBoolean(GameCanvas.Game_SoundStatus);
			dos.writeBoolean(GameCanvas.Game_VibreStatus);
			// Each game writes one boolean and seven ints, which is 29 bytes.
			for (int k=0;k<3;k++)
			{
				dos.writeBoolean(GameCanvas.GameFinish[k]);
				dos.writeInt(GameCanvas.Difficult[k]);
				dos.writeInt(GameCanvas.Score[k][0]);
				dos.writeInt(GameCanvas.Score[k][1]);
				dos.writeInt(GameCanvas.Score[k][2]);
				dos.writeInt(GameCanvas.Level[k][0]);
				dos.writeInt(GameCanvas.Level[k][1]);
				dos.writeInt(GameCanvas.Level[k][2]);
			}
			// Entries are interleaved by index (game 0, 1, 2 for each i), giving 720 bytes. Sixty
			// entries cover mode*20+grid up to 2*20+19 = 59.
			for (int i = 0; (i < 60); i++)
			{
				dos.writeInt(GameCanvas.LevelFinish[0][i]);
				dos.writeInt(GameCanvas.LevelFinish[1][i]);
				dos.writeInt(GameCanvas.LevelFinish[2][i]);
			}
			dos.flush();
			// A missing store is created, sized to this first payload.
			if (!(RecordStoreUtils.storeExists("RMSREFLEXION")))
				RecordStoreUtils.createStore("RMSREFLEXION", baos.size());
			RecordStoreUtils.writeRecord("RMSREFLEXION", baos.toByteArray());
			baos.close();
			dos.close();
			baos = null;
			dos = null;
		}
		catch (Exception err)
		{
			GameCanvas.showAlert("SavePref\n" + err.toString());
		}
	}
	
	public static boolean LoadPref()
	{
		try
		{
			byte[] NewData = null;
			NewData = RecordStoreUtils.readRecord("RMSREFLEXION");
			// No record yet means nothing has been saved; the caller sees false and GameCanvas
			// keeps its current values.
			if (NewData == null)
				return false;
			ByteArrayInputStream bais = new ByteArrayInputStream(NewData);
			DataInputStream dis = new DataInputStream(bais);
			try
			{
				GameCanvas.Game_Lang = dis.readUTF();
				GameCanvas.Game_SoundStatus = dis.readBoolean();
				GameCanvas.Game_VibreStatus = dis.readBoolean();
				for (int k=0;k<3;k++)
				{
					GameCanvas.GameFinish[k] = dis.readBoolean();
					GameCanvas.Difficult[k] = dis.readInt();
					GameCanvas.Score[k][0] = dis.readInt();
					GameCanvas.Score[k][1] = dis.readInt();
					GameCanvas.Score[k][2] = dis.readInt();
					GameCanvas.Level[k][0] = dis.readInt();
					GameCanvas.Level[k][1] = dis.readInt();
					GameCanvas.Level[k][2] = dis.readInt();
				}
				for (int i = 0; (i < 60); i++)
				{
					GameCanvas.LevelFinish[0][i] = dis.readInt();
					GameCanvas.LevelFinish[1][i] = dis.readInt();
					GameCanvas.LevelFinish[2][i] = dis.readInt();
				}
			}
			catch (Exception err)
			{
				// Fields are assigned as they are read, so a short record leaves the earlier
				// fields overwritten and the later ones unchanged.
				return false;
			}
			bais.close();
			bais = null;
			dis.close();
			dis = null;
		}
		catch (Exception err)
		{
			return false;
		}
		return true;
	}
	
	public static void SaveGame(ByteArrayOutputStream baos, int player)
	{
		try
		{
			// The player number indexes SAVE_GAME, so only 0 to 2 name a store. Any other value
			// throws inside the try and is shown as an alert.
			if (!RecordStoreUtils.storeExists(SAVE_GAME[player]))
				RecordStoreUtils.createStore(SAVE_GAME[player], baos.size());
			RecordStoreUtils.writeRecord(SAVE_GAME[player], baos.toByteArray());
			baos.close();
			baos = null;
		}
		catch (Exception err)
		{
			GameCanvas.showAlert("SaveGame\n" + err.toString());
		}
	}
	/**
	 * Returns null when reading throws; otherwise it returns whatever readRecord gives for that
	 * store.
	 */
	static byte[] LoadGame(int player)
	{
		byte[] NewData = null;
		try
		{
			NewData = RecordStoreUtils.readRecord(SAVE_GAME[player]);
		}
		catch (Exception err)
		{
			
			return null;
		}
		return NewData;
	}
}
