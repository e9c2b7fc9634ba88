-- One row per work (oa_mywork), per user who handled a step of it and per group of that user.
-- rq and processdate are given as yyyy.MM.dd HH:mm:ss text, the form the reports compare them with
-- (from datetime columns as from text ones).
-- The flags (StatisticsUtil: ontime 2 = over the days; a granted deferral raises needdays over rateddays):
-- aqbj finished in time, yqbj finished in time after a deferral, gqbj finished late,
-- zqwj running in time, gqwj running and overdue, zz stopped (state -1).
create view v_work_flow_group_user as
select w.id , w.flowid , f.name as flowname , f.displayorder as floworder , f.needassess , w.unit ,
w.subject , w.content , w.searchkeys ,
left( replace( cast( w.rq as varchar ) , '-' , '.' ) , 19 ) as rq ,
left( replace( cast( w.processdate as varchar ) , '-' , '.' ) , 19 ) as processdate ,
p.executorid as userid , g.groupid , g.groupcode ,
case when w.state=1 and ifnull( w.ontime , 0 )<>2 and ifnull( w.needdays , 0 )<=ifnull( w.rateddays , 0 ) then 1 else 0 end as aqbj ,
case when w.state=1 and ifnull( w.ontime , 0 )<>2 and ifnull( w.needdays , 0 )>ifnull( w.rateddays , 0 ) then 1 else 0 end as yqbj ,
case when w.state=1 and w.ontime=2 then 1 else 0 end as gqbj ,
case when w.state=0 and ifnull( w.ontime , 0 )<>2 then 1 else 0 end as zqwj ,
case when w.state=0 and w.ontime=2 then 1 else 0 end as gqwj ,
case when w.state=-1 then 1 else 0 end as zz
from oa_mywork w
join oa_flow f on ( w.flowid=f.id )
join ( select distinct workid , executorid from oa_mywork_process ) p on ( p.workid=w.id )
left join oa_group_user g on ( g.userid=p.executorid and g.isgroup=0 )
