create table oa_attendance
(
id int identity not null,
userid int null,
rq varchar(20) null,
attendanceid int null,
i int null,
sh int null,
sm int null,
eh int null,
em int null,
sd int null,
ed int null,
onstate int null,
offstate int null,
canon int null,
canoff int null,
ondate datetime null,
offdate datetime null,
ontip varchar(1000) null,
offtip varchar(1000) null,
primary key (id)
)
