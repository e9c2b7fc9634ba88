create table edu_exam_answerpaper
(
id int identity not null,
examid int null,
userid int null,
paperno int null,
libraryid varchar(50) null,
itemid varchar(50) null,
itemtype varchar(50) null,
itemanswer text null,
useranswer text null,
itemscore numeric(18,2) null,
userscore numeric(18,2) null,
rightpercent numeric(18,2) null,
evaled int null,
evaldate datetime null,
evaltip text null,
teacherid int null,
primary key (id)
)
