create table edu_exercise
(
id numeric(18,0) not null,
no int null,
libraryid varchar(50) null,
itemid varchar(50) null,
itemtype varchar(50) null,
difficulty int null,
body text null,
candidate text null,
itemanswer text null,
itemscore numeric(18,2) null,
answerpaper text null,
useranswer text null,
userscore numeric(18,2) null,
rightpercent numeric(18,2) null,
evaled int null,
evaldate datetime null,
evaltip text null,
teacherid int null,
primary key (id)
)
