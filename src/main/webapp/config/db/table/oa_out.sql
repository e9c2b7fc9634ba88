create table oa_out
(
id int identity not null,
aid int null,
userid int null,
rq varchar(20) null,
sh int null,
sm int null,
eh int null,
em int null,
comment_ varchar(1000) null,
comment varchar(1000) null,
state int null,
leaderid int null,
primary key (id)
)
